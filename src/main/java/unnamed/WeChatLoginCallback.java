package unnamed;

/**
 * Result of a WeChat sign-in, delivered on the main thread: the auth code for the server, or why
 * it failed.
 */
public interface WeChatLoginCallback {
    void onSuccess(String code);

    void onFailure(String reason);
}
