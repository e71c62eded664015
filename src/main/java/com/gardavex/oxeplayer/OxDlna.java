/*
 * Bridges a Weex JavaScript page to two native services: casting a media URL over DLNA to a
 * renderer found on the network, and caching HLS (m3u8) downloads that a local HTTP server then
 * serves back. startSearch stores found devices in the OxDlnaDv singleton, and startPush later
 * looks one up there by friendly name and keeps it in mCurDevice. Every playback control
 * (stopPush, seek, pause, resume, setVolume, getVolume, getPositionInfo) needs that device and
 * does nothing while it is null. Playback events return as JSON objects with a numeric code on the
 * kept-alive callback given to startPush, while download events go out as the global event
 * m3u8Callback. That event only starts after initConfig, which sets the save directory, starts
 * m3u8Server and attaches the download listener; destroy stops the server and detaches that
 * listener.
 */
package com.gardavex.oxeplayer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardavex.hlsc.m3u8.M3U8Downloader;
import com.gardavex.hlsc.m3u8.M3U8DownloaderConfig;
import com.gardavex.hlsc.m3u8.OnDeleteTaskListener;
import com.gardavex.hlsc.m3u8.OnM3U8DownloadListener;
import com.gardavex.hlsc.m3u8.StorageUtils;
import com.gardavex.hlsc.m3u8.bean.M3U8Task;
import com.gardavex.hlsc.m3u8.server.EncryptM3U8Server;
import com.gardavex.oxeplayer.dlna.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.dlna.manager.IController;
import com.gardavex.oxeplayer.dlna.manager.MultiPointController;
import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.text.DecimalFormat;
import java.util.List;

public class OxDlna extends WXSDKEngine.DestroyableModule {
    /**
     * One controller serves every push and control call; each successful startPush installs a new
     * monitor on it.
     */
    private IController mController = new MultiPointController();
    /**
     * Set only by startPush; each push attempt with a non-empty device list first resets it to
     * null, so a failed match also ends control of the earlier device.
     */
    private Device mCurDevice;
    private EncryptM3U8Server m3u8Server = new EncryptM3U8Server();

    /**
     * Last progress reported by the monitor, reset to 0 on stop, and passed to resume so playback
     * continues from there.
     */
    private int currentPosition = 0;
    /**
     * Filled by onGetMediaDuration after onPlay requests it; progress reports carry 0 until that
     * answer arrives.
     */
    private int totalDuration = 0;

    @JSMethod
    public void startSearch(final JSCallback jsCallback) {
        // The callback is kept alive, so each onFinished of this or a later discovery round can
        // report again through it.
        DLNADeviceManager.getInstance().startDiscovery(new DLNADeviceManager.MediaRenderDeviceChangeListener() {

            @Override
            public void onStarted() {
            }

            @Override
            public void onDeviceListChanged(List<Device> deviceList) {
                // An empty or null change leaves the stored list as it was, so devices from an
                // earlier round stay selectable.
                if (deviceList != null && deviceList.size() > 0) {
                    OxDlnaDv.getInstance().setmMultiData(deviceList);
                }
            }

            @Override
            public void onFinished() {

                JSONArray array = new JSONArray();
                // Reads the stored list rather than the last listener argument, so the reply holds
                // whatever the latest non-empty change saved.
                List<Device> lists = OxDlnaDv.getInstance().getmMultiData();
                for (Device dv : lists) {
                    JSONObject itemTag = new JSONObject();
                    itemTag.put("name", dv.getFriendlyName());
                    itemTag.put("uuid", dv.getUUID());
                    array.add(itemTag);
                }

                // Reply shape is {devices: [{name, uuid}], text, code: 0}; startPush matches on
                // the name field.
                JSONObject jstag = new JSONObject();
                jstag.put("devices", array);
                jstag.put("text", "设备列表");
                jstag.put("code", 0);
                jsCallback.invokeAndKeepAlive(jstag);
            }
        });
    }

    @JSMethod
    public void stopSearch() {
        DLNADeviceManager.getInstance().stopDiscovery();
    }


    @JSMethod
    public void startPush(JSONObject jsonObject, final JSCallback jsCallback) {
        // Copies the fastjson object into an org.json object through its Map constructor, so
        // optJSONObject and optString can supply defaults for missing keys.
        org.json.JSONObject jb = new org.json.JSONObject(jsonObject);
        org.json.JSONObject jsd = jb.optJSONObject("device");
        String mediaUrl = jb.optString("url", "");
        // Missing device object or empty url gives code -1 without touching mCurDevice.
        if (jsd != null && mediaUrl.length() > 0) {
            String mName = jsd.optString("name", "");
            //目前只选取一台播放
            List<Device> lists = OxDlnaDv.getInstance().getmMultiData();
            if (lists != null && lists.size() > 0) {
                mCurDevice = null;
                // Matching uses the friendly name only, not the uuid, so when two devices share a
                // name the first one in the stored list is chosen.
                for (Device dv : lists) {
                    String name = dv.getFriendlyName();
                    if (name.equals(mName)) {
                        // mCurDevice is cleared above, so when no name matches, "no device" is sent.
                        mCurDevice = dv;
                        break;
                    }
                }
                if (mCurDevice != null) {
                    mController.getTransportState(mCurDevice);
                    mController.play(mCurDevice, mediaUrl);

                    // Codes sent on this callback: -1 error, 0 progress, 1 complete, 2 playing, 3
                    // paused, 4 stopped, 5 seek done, 7 next item, 8 volume.
                    mController.setPlayMonitor(new IController.PlayerMonitor() {
                        @Override
                        public void onPlay() {
                            // Each onPlay asks for the duration again; the answer comes back
                            // through onGetMediaDuration and is stored in totalDuration.
                            mController.getMediaDuration(mCurDevice);
                            JSONObject jst = new JSONObject();
                            jst.put("text", "开始播放");
                            jst.put("code", 2);
                            jsCallback.invokeAndKeepAlive(jst);
                        }

                        @Override
                        public void onPreparing() {

                        }

                        @Override
                        public void onStop() {
                            // Clearing the position makes a resume after a stop start from 0.
                            currentPosition = 0;
                            JSONObject jst = new JSONObject();
                            jst.put("text", "停止推屏");
                            jst.put("code", 4);
                            jsCallback.invokeAndKeepAlive(jst);
                        }

                        @Override
                        public void onGetMediaDuration(int duration) {
                            totalDuration = duration;
                        }

                        @Override
                        public void onGetMaxVolume(int maxVolume) {

                        }

                        //音量变化
                        @Override
                        public void onVolumeChanged(int volume) {
                            // Integer division truncates: a device volume of 47 reaches JS as 9,
                            // and sending 9 back through setVolume sets 45.
                            JSONObject jst = new JSONObject();
                            // The volume goes to JS on its own scale, the inverse of setVolume.
                            jst.put("volume", volume / 5);
                            jst.put("text", "音量");
                            jst.put("code", 8);
                            jsCallback.invokeAndKeepAlive(jst);
                        }


                        @Override
                        public void onMuteStatusChanged(boolean mute) {

                        }

                        @Override
                        public void onPause() {
                            JSONObject jst = new JSONObject();
                            jst.put("text", "暂停播放");
                            jst.put("code", 3);
                            jsCallback.invokeAndKeepAlive(jst);
                        }

                        @Override
                        public void onError() {
                            JSONObject jst = new JSONObject();
                            jst.put("text", "投屏错误");
                            jst.put("code", -1);
                            jsCallback.invokeAndKeepAlive(jst);
                        }

                        @Override
                        public void onProgressUpdated(int progress) {
                            // Stored before building the reply so that resume uses the latest
                            // position even if JS never acts on this report.
                            currentPosition = progress;
                            //获取当前进度
                            JSONObject jst = new JSONObject();
                            jst.put("duration", totalDuration);
                            jst.put("position", currentPosition);
                            jst.put("code", 0);
                            jsCallback.invokeAndKeepAlive(jst);
                        }

                        @Override
                        public void onSeekComplete() {
                            JSONObject jst = new JSONObject();
                            jst.put("text", "推屏seek进度");
                            jst.put("code", 5);
                            jsCallback.invokeAndKeepAlive(jst);
                        }

                        @Override
                        public void onComplete() {
                            JSONObject jst = new JSONObject();
                            jst.put("text", "播放完成");
                            jst.put("code", 1);
                            jsCallback.invokeAndKeepAlive(jst);
                        }

                        @Override
                        public void onPlayItemChanged() {
                            JSONObject jst = new JSONObject();
                            jst.put("text", "下一集");
                            jst.put("code", 7);
                            jsCallback.invokeAndKeepAlive(jst);
                        }
                    });
                    return;
                }

                // Reached when devices are stored but none has the requested name.
                JSONObject jstag = new JSONObject();
                jstag.put("text", "没有投屏设备");
                jstag.put("code", -1);
                jsCallback.invokeAndKeepAlive(jstag);
            } else {
                JSONObject jstag = new JSONObject();
                jstag.put("text", "没有投屏设备");
                jstag.put("code", -1);
                jsCallback.invokeAndKeepAlive(jstag);
            }
        } else {
            JSONObject jstag = new JSONObject();
            jstag.put("text", "设备或视频地址为空");
            jstag.put("code", -1);
            jsCallback.invokeAndKeepAlive(jstag);
        }
    }

    /**
     * No reply here; JS learns of the stop through code 4 on the startPush callback.
     */
    @JSMethod
    public void stopPush() {
        if (mCurDevice != null) {
            mController.stop(mCurDevice);
        }
    }

    @JSMethod
    public void seek(JSONObject jsonObject) {
        if (mCurDevice != null) {
            org.json.JSONObject jb = new org.json.JSONObject(jsonObject);
            // A missing position defaults to 0, which seeks to the start.
            int position = jb.optInt("position", 0);
            mController.seek(mCurDevice, position);
        }
    }

    @JSMethod
    public void pause() {
        if (mCurDevice != null) {
            mController.pause(mCurDevice);
        }
    }

    @JSMethod
    public void resume() {
        if (mCurDevice != null) {
            // Resumes from the last reported progress, which is 0 after a stop or before any
            // progress arrives.
            mController.resume(mCurDevice, currentPosition);
        }
    }

    @JSMethod
    public void setVolume(JSONObject jsonObject) {
        if (mCurDevice != null) {
            org.json.JSONObject jb = new org.json.JSONObject(jsonObject);
            int volume = jb.optInt("volume", 0);
            // Scales the JS value by 5: a JS volume of 10 is sent as 50; a missing key sends 0.
            mController.setVolume(mCurDevice, volume*5);
        }
    }

    @JSMethod
    public void getVolume() {
        if (mCurDevice != null) {
            // This method has no callback parameter, so it reports nothing by itself.
            mController.getVolume(mCurDevice);
        }
    }

    @JSMethod
    public void getPositionInfo() {
        if (mCurDevice != null) {
            mController.getPositionInfo(mCurDevice);
        }
    }

    @JSMethod(uiThread = true)
    public void initConfig() {
        // Downloads are saved in an ox_cache folder inside the app cache directory from
        // StorageUtils.
        String cacheDir = StorageUtils.getCacheDirectory(mWXSDKInstance.getContext()).getPath() + "/ox_cache";
        M3U8DownloaderConfig.build(mWXSDKInstance.getContext())
                .setSaveDir(cacheDir)
                .setDebugMode(true);
        // The server started here is what createLocalHttpUrl addresses in onDownloadSuccess and
        // getCacheUrl.
        m3u8Server.execute();
        M3U8Downloader.getInstance().setOnM3U8DownloadListener(onM3U8DownloadListener);
    }

    /**
     * Only success (code 1), progress (code 0) and error (code -1) reach JS; each event carries
     * the task url so the page can tell downloads apart, and the other overrides only call super.
     */
    private OnM3U8DownloadListener onM3U8DownloadListener = new OnM3U8DownloadListener() {
        @Override
        public void onDownloadItem(M3U8Task task, long itemFileSize, int totalTs, int curTs) {
            super.onDownloadItem(task, itemFileSize, totalTs, curTs);
        }

        @Override
        public void onDownloadSuccess(M3U8Task task) {
            super.onDownloadSuccess(task);
            // Maps the source URL to its local m3u8 file and then to a URL on the local server,
            // the same conversion getCacheUrl performs.
            String cachePath = M3U8Downloader.getInstance().getM3U8Path(task.getUrl());
            String cacheUrl = m3u8Server.createLocalHttpUrl(cachePath);
            JSONObject jst = new JSONObject();
            jst.put("code", 1);
            jst.put("url", task.getUrl());
            jst.put("text", "下载完成");
            jst.put("cacheUrl", cacheUrl);
            mWXSDKInstance.fireGlobalEventCallback("m3u8Callback", jst);
        }

        @Override
        public void onDownloadPending(M3U8Task task) {
            super.onDownloadPending(task);
        }

        @Override
        public void onDownloadPause(M3U8Task task) {
            super.onDownloadPause(task);
        }

        // 实时进度
        @Override
        public void onDownloadProgress(M3U8Task task) {
            super.onDownloadProgress(task);
            // The fraction becomes a percent with two decimals: a progress of 0.5 is sent as
            // "50.00", and the 0 before the point keeps small values like "0.50" from losing their
            // leading digit.
            DecimalFormat df = new DecimalFormat("##0.00");
            String p = df.format(task.getProgress() * 100.0F);
            JSONObject jst = new JSONObject();
            jst.put("code", 0);
            jst.put("url", task.getUrl());
            jst.put("progress", p);
            mWXSDKInstance.fireGlobalEventCallback("m3u8Callback", jst);
        }

        @Override
        public void onDownloadPrepare(M3U8Task task) {
            super.onDownloadPrepare(task);
        }

        @Override
        public void onDownloadError(M3U8Task task, Throwable errorMsg) {
            super.onDownloadError(task, errorMsg);
            JSONObject jst = new JSONObject();
            jst.put("code", -1);
            jst.put("url", task.getUrl());
            // Throwable.toString gives the exception class name followed by its message, if any.
            jst.put("text", errorMsg.toString());
            mWXSDKInstance.fireGlobalEventCallback("m3u8Callback", jst);
        }
    };

    /**
     * Only reports that the download was requested; completion and failure arrive later through
     * m3u8Callback. invoke is used, so this callback answers once.
     */
    @JSMethod(uiThread = true)
    public void hlsStart(JSONObject jsonObject, JSCallback jsCallback) {
        String mUrl = jsonObject.getString("url");
        if (mUrl.length() > 0) {
            M3U8Downloader.getInstance().download(mUrl);
            JSONObject jst = new JSONObject();
            jst.put("code", 0);
            jst.put("text", "成功");
            jsCallback.invoke(jst);
        } else {
            JSONObject jst = new JSONObject();
            jst.put("code", -1);
            jst.put("text", "失败");
            jsCallback.invoke(jst);
        }
    }

    //暂停
    @JSMethod(uiThread = true)
    public void hlsPause(JSONObject jsonObject, JSCallback jsCallback) {
        String mUrl = jsonObject.getString("url");
        if (mUrl.length() > 0) {
            // Calls cancel, whereas delCacheUrl calls cancelAndDelete.
            M3U8Downloader.getInstance().cancel(mUrl);
            JSONObject jst = new JSONObject();
            jst.put("code", 0);
            jst.put("text", "成功");
            jsCallback.invoke(jst);
        } else {
            JSONObject jst = new JSONObject();
            jst.put("code", -1);
            jst.put("text", "失败");
            jsCallback.invoke(jst);
        }
    }

    //删除下载
    @JSMethod(uiThread = true)
    public void delCacheUrl(JSONObject jsonObject, final JSCallback jsCallback) {

        String mUrl = jsonObject.getString("url");
        if (mUrl.length() > 0) {
            // The reply is sent from the delete listener rather than at once; onStart sends
            // nothing, and onFail and onError both give code -1.
            M3U8Downloader.getInstance().cancelAndDelete(mUrl, new OnDeleteTaskListener() {
                @Override
                public void onSuccess() {
                    JSONObject jst = new JSONObject();
                    jst.put("code", 0);
                    jst.put("text", "成功");
                    jsCallback.invoke(jst);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFail() {
                    JSONObject jst = new JSONObject();
                    jst.put("code", -1);
                    jst.put("text", "失败");
                    jsCallback.invoke(jst);
                }

                @Override
                public void onError(Throwable error) {

                    JSONObject jst = new JSONObject();
                    jst.put("code", -1);
                    jst.put("text", "失败");
                    jsCallback.invoke(jst);
                }
            });

        } else {
            JSONObject jst = new JSONObject();
            jst.put("code", -1);
            jst.put("text", "失败");
            jsCallback.invoke(jst);
        }
    }


    @JSMethod(uiThread = true)
    public void isFinish(JSONObject jsonObject, JSCallback jsCallback) {

        String mUrl = jsonObject.getString("url");
        if (mUrl.length() > 0) {
            // Code 0 is sent only when checkM3U8IsExist reports the cached m3u8 as present.
            boolean isFinish = M3U8Downloader.getInstance().checkM3U8IsExist(mUrl);
            if (isFinish) {
                JSONObject jst = new JSONObject();
                jst.put("code", 0);
                jst.put("text", "下载完成");
                jsCallback.invoke(jst);
            } else {
                JSONObject jst = new JSONObject();
                jst.put("code", -1);
                jst.put("text", "下载未完成");
                jsCallback.invoke(jst);
            }

        } else {
            JSONObject jst = new JSONObject();
            jst.put("code", -1);
            jst.put("text", "失败");
            jsCallback.invoke(jst);
        }
    }


    @JSMethod(uiThread = true)
    public void getCacheUrl(JSONObject jsonObject, JSCallback jsCallback) {

        String mUrl = jsonObject.getString("url");
        if (mUrl.length() > 0) {
            // The local URL is built whether or not the download has finished; isFinish is the
            // call that tells these cases apart.
            String cachePath = M3U8Downloader.getInstance().getM3U8Path(mUrl);
            String cacheUrl = m3u8Server.createLocalHttpUrl(cachePath);
            JSONObject jst = new JSONObject();
            jst.put("code", 0);
            jst.put("cacheUrl", cacheUrl);
            jsCallback.invoke(jst);
        } else {
            JSONObject jst = new JSONObject();
            jst.put("code", -1);
            jst.put("text", "失败");
            jsCallback.invoke(jst);
        }
    }


    @JSMethod(uiThread = true)
    public void stopAllTasks(JSCallback jsCallback) {
        // The reply is sent right after cancelAll returns and reports code 0 in every case.
        M3U8Downloader.getInstance().cancelAll();
        JSONObject jst = new JSONObject();
        jst.put("code", 0);
        jst.put("text", "成功");
        jsCallback.invoke(jst);
    }

    @JSMethod(uiThread = true)
    public void clearCache(JSCallback jsCallback) {
        // As with stopAllTasks, code 0 is returned without any result from deleteAll.
        M3U8Downloader.getInstance().deleteAll();
        JSONObject jst = new JSONObject();
        jst.put("code", 0);
        jst.put("text", "成功");
        jsCallback.invoke(jst);
    }


    @JSMethod(uiThread = true)
    public void startServer(JSCallback jsCallback) {
        // Calls decrypt on the server; pauseServer calls encrypt. Both reply with code 0 right
        // after the call.
        m3u8Server.decrypt();
        JSONObject jst = new JSONObject();
        jst.put("code", 0);
        jst.put("text", "成功");
        jsCallback.invoke(jst);
    }

    @JSMethod(uiThread = true)
    public void pauseServer(JSCallback jsCallback) {
        m3u8Server.encrypt();
        JSONObject jst = new JSONObject();
        jst.put("code", 0);
        jst.put("text", "成功");
        jsCallback.invoke(jst);
    }

    @Override
    public void destroy() {
        m3u8Server.stop();
        // The downloader is a singleton, and the listener set in initConfig is an inner class
        // holding this module and mWXSDKInstance; an empty listener replaces it so no further
        // events reach a destroyed page.
        M3U8Downloader.getInstance().setOnM3U8DownloadListener(new OnM3U8DownloadListener() {
        });
    }
}
