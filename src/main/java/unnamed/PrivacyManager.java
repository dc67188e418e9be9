package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalnonia.nxz.common.jni.Loader;
import com.dalnonia.nxz.common.model.NxzUser;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

/**
 * The session and entitlement store. It keeps the signed-in user and the API token, and the
 * features granted here after a paid purchase, in SharedPreferences, so all of them survive a
 * restart until logout. Feature codes: 1 photo, 2 video, 3 audio, 4 document, 5 super (all).
 */
public class PrivacyManager {
    private static final String PREFS = "nxz_session";
    private static final String KEY_USER = "user";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_GRANTS = "granted_features";
    private static final PrivacyManager INSTANCE = new PrivacyManager();

    private Context context;
    private NxzUser user;
    private String token = "";
    private Loader fileStore;

    public static PrivacyManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the stored session; called once at start.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        user = JsonUtils.fromJson(prefs().getString(KEY_USER, null), NxzUser.class);
        token = prefs().getString(KEY_TOKEN, "");
        notifyUserChanged();
    }

    public NxzUser getUser() {
        return user;
    }

    /**
     * Stores user (null removes it), and its token when it carries one: a refreshed user without
     * a token keeps the session's token.
     */
    public void saveUser(NxzUser user, Context context) {
        this.user = user;
        SharedPreferences.Editor editor = prefs(context).edit();
        if (user == null) {
            editor.remove(KEY_USER);
        } else {
            editor.putString(KEY_USER, new Gson().toJson(user));
        }
        editor.apply();
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            saveToken(user.getToken(), context);
        }
    }

    public void saveToken(String token, Context context) {
        this.token = token == null ? "" : token;
        prefs(context).edit().putString(KEY_TOKEN, this.token).apply();
    }

    /**
     * The token sent with user calls, "" when signed out.
     */
    public String getToken() {
        return token;
    }

    /**
     * Tells the attribution reporter which user is signed in now.
     */
    public void notifyUserChanged() {
        ChannelReporter.getInstance().setUserId(user == null ? "" : user.uid);
    }

    /**
     * Logout: drops the user, the token and the features granted here.
     */
    public void clear() {
        user = null;
        token = "";
        prefs().edit().remove(KEY_USER).remove(KEY_TOKEN).remove(KEY_GRANTS).apply();
    }

    public boolean isLoggedIn() {
        return user != null && !TextUtils.isEmpty(token);
    }

    /**
     * True when the user holds feature func: from the server's VIP list, or granted here after a
     * paid purchase; super (5) covers every feature.
     */
    public boolean hasMembership(int func) {
        if (user == null) {
            return false;
        }
        Set<String> grants = prefs().getStringSet(KEY_GRANTS, new HashSet<>());
        return user.hasVip(func) || grants.contains(String.valueOf(func)) || grants.contains("5");
    }

    /**
     * Grants the membership plan just paid for (1 to 4, or 5 super) before the server confirms it.
     */
    public void setMemberType(int type) {
        grant(type);
    }

    /**
     * Grants the feature of a pending membership bill that was just paid.
     */
    public void enableService(int func) {
        grant(func);
    }

    /**
     * The thumbnail-cache exporter, made on first use.
     */
    public Loader getFileStore() {
        if (fileStore == null) {
            fileStore = new Loader();
        }
        return fileStore;
    }

    private void grant(int func) {
        Set<String> grants = new HashSet<>(prefs().getStringSet(KEY_GRANTS, new HashSet<>()));
        grants.add(String.valueOf(func));
        prefs().edit().putStringSet(KEY_GRANTS, grants).apply();
    }

    private SharedPreferences prefs() {
        return prefs(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
