/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IMediaPlayer, which no registry serves:
 * only the members IjkAudioPlayer calls. AndroidMediaPlayer beside it implements it over
 * android.media.MediaPlayer.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    void start();

    void pause();

    boolean isPlaying();

    /** Position in milliseconds. */
    long getCurrentPosition();

    /** Length in milliseconds. */
    long getDuration();
}
