package unnamed;

import com.dalnonia.search.model.AudioFile;

/** Tells where an audio file comes from by the folder it lies in. */
public final class AudioTypeChecker {

    /** Voice recorders' folders, relative to the storage root. */
    private static final String[] RECORD_DIRS = {"Recordings", "Recorder", "Record", "Sounds", "Voice Recorder",
            "MIUI/sound_recorder", "Music/Recordings"};

    private AudioTypeChecker() {
    }

    public static boolean isWechatAudio(AudioFile file) {
        return FileScanner.isInFolders(file.getPath(), FileScanner.WECHAT_DIRS);
    }

    public static boolean isQqAudio(AudioFile file) {
        return FileScanner.isInFolders(file.getPath(), FileScanner.QQ_DIRS);
    }

    public static boolean isRecordAudio(AudioFile file) {
        return FileScanner.isInFolders(file.getPath(), RECORD_DIRS);
    }
}
