/*
 * Commands for one renderer, each naming the Device to act on. Results come back only as
 * PlayerMonitor calls, so the get methods return nothing.
 */
package com.gardavex.oxeplayer.dlna.manager;

import com.gardavex.oxeplayer.upnp.upnp.Device;

/** Results go to the PlayerMonitor; times are in seconds. */
public interface IController {
    void setPlayMonitor(PlayerMonitor monitor);

    void play(Device device, String url);

    void pause(Device device);

    void resume(Device device, int position);

    void stop(Device device);

    void seek(Device device, int position);

    void setVolume(Device device, int volume);

    /**
     * The value arrives through onVolumeChanged.
     */
    void getVolume(Device device);

    void getMediaDuration(Device device);

    /**
     * The position arrives through onProgressUpdated; onPlayItemChanged or onComplete may follow.
     */
    void getPositionInfo(Device device);

    void getTransportState(Device device);

    interface PlayerMonitor {
        void onPlay();

        void onPreparing();

        void onStop();

        void onGetMediaDuration(int duration);

        void onGetMaxVolume(int maxVolume);

        void onVolumeChanged(int volume);

        void onMuteStatusChanged(boolean mute);

        void onPause();

        void onError();

        void onProgressUpdated(int progress);

        void onSeekComplete();

        void onComplete();

        void onPlayItemChanged();
    }
}
