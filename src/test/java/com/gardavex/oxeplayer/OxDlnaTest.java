/*
 * Robolectric tests that drive OxDlna through the calls Weex would make. A local NanoHTTPD serves
 * a three-segment playlist and its segments, and DlnaRenderer answers SSDP and SOAP for renderers
 * named TV A and TV B. Every callback result and global event lands in one queue. await drains
 * that queue until an answer with the wanted key and value arrives. The first test covers search,
 * casting by name, each control and cast errors; the second covers caching, plain and encrypted
 * serving, deletion and download errors.
 */
package com.gardavex.oxeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;
import renderer.DlnaRenderer;

@RunWith(RobolectricTestRunner.class)
public class OxDlnaTest {
    private static final String PLAYLIST = "#EXTM3U\n#EXTINF:5.0,\n0.ts\n#EXTINF:5.0,\n1.ts\n#EXTINF:5.0,\n2.ts\n#EXT-X-ENDLIST\n";
    private final BlockingQueue<JSONObject> mAnswers = new LinkedBlockingQueue<>();
    private final OxDlna mModule = new OxDlna();
    private final JSCallback mCallback = data -> mAnswers.add((JSONObject) data);
    /**
     * Serves "/0.ts" to "/2.ts" and "/index.m3u8"; any other path is a 404, which the missing
     * playlist cases rely on.
     */
    private final NanoHTTPD mSource = new NanoHTTPD("127.0.0.1", 0) {
        @Override
        public Response serve(IHTTPSession session) {
            String path = session.getUri();
            String body = path.matches("/[0-2]\\.ts") ? "segment " + path : path.equals("/index.m3u8") ? PLAYLIST : null;
            return newFixedLengthResponse(body == null ? Response.Status.NOT_FOUND : Response.Status.OK, MIME_PLAINTEXT, body);
        }
    };
    private DlnaRenderer mRenderers;
    private String mUrl;

    @Before
    public void setUp() throws Exception {
        // Global events go into the same queue as callback answers.
        mModule.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication()) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                mAnswers.add(new JSONObject(params));
            }
        };
        mSource.start();
        mUrl = "http://127.0.0.1:" + mSource.getListeningPort();
        mRenderers = new DlnaRenderer(0, "TV A", "TV B");
        // Points the SSDP search at the renderers' local port through the property
        // DLNADeviceManager reads.
        System.setProperty("ssdp.address", "127.0.0.1:" + mRenderers.ssdp.getLocalPort());
    }

    @After
    public void tearDown() {
        mSource.stop();
        mRenderers.close();
    }

    @Test
    public void findsRenderersCastsByNameAndControls() throws Exception {
        mModule.startSearch(mCallback);
        // Gives the renderers one second to answer; stopping closes the socket and ends the
        // search.
        Thread.sleep(1000);
        mModule.stopSearch();
        assertEquals("[{\"name\":\"TV A\",\"uuid\":\"uuid:renderer-0\"},{\"name\":\"TV B\",\"uuid\":\"uuid:renderer-1\"}]",
                mAnswers.poll(1, TimeUnit.SECONDS).getJSONArray("devices").toJSONString());
        mModule.startPush(push(mUrl + "/index.m3u8", "TV B"), mCallback);
        await("text", "开始播放");
        // The cast went to the renderer named TV B, the second one.
        DlnaRenderer.Renderer tv = mRenderers.renderers.get(1);
        assertEquals("PLAYING " + mUrl + "/index.m3u8", tv.transportState + " " + tv.uri);
        mModule.pause();
        // Each control answers with a numbered code, and each await waits for the code that
        // control should give.
        await("code", 3);
        assertEquals("PAUSED_PLAYBACK", tv.transportState);
        mModule.seek(json("position", 7));
        await("code", 5);
        mModule.setVolume(json("volume", 7));
        await("volume", 7);
        // The module's volume scale is a fifth of the renderer's: 7 is sent as 35, and the
        // renderer's 50 is read back as 10.
        assertEquals(35, tv.volume);
        tv.volume = 50;
        mModule.getVolume();
        await("volume", 10);
        mModule.getPositionInfo();
        // The seek set the position to 7 seconds; the duration is 15 because the playlist has
        // three segments of 5.0 seconds.
        assertEquals(15, await("position", 7).getIntValue("duration"));
        mModule.resume();
        await("code", 2);
        assertEquals("PLAYING", tv.transportState);
        mModule.stopPush();
        await("code", 4);
        assertEquals("STOPPED", tv.transportState);

        // Error answers for an empty URL, an unknown device name and a playlist that gives 404.
        mModule.startPush(push("", "TV A"), mCallback);
        await("text", "设备或视频地址为空");
        mModule.startPush(push(mUrl + "/index.m3u8", "TV C"), mCallback);
        await("text", "没有投屏设备");
        mModule.startPush(push(mUrl + "/missing.m3u8", "TV A"), mCallback);
        await("text", "投屏错误");
    }

    @Test
    public void cachesServesAndDeletes() throws Exception {
        String url = mUrl + "/index.m3u8";
        mModule.initConfig();
        mModule.hlsStart(json("url", url), mCallback);
        // Progress is a percentage with two decimals: 1/3 gives "33.33" and 2/3 gives "66.67".
        // Code 1 carries the cache URL.
        await("progress", "33.33");
        await("progress", "66.67");
        String cacheUrl = await("code", 1).getString("cacheUrl");
        mModule.isFinish(json("url", url), mCallback);
        await("text", "下载完成");
        mModule.getCacheUrl(json("url", url), mCallback);
        await("cacheUrl", cacheUrl);
        mModule.pauseServer(mCallback);
        // Paused, the server encrypts, so the text differs from the plain playlist.
        assertNotEquals(PLAYLIST, fetch(cacheUrl));
        mModule.startServer(mCallback);
        // Segment URIs are rewritten to index names, and the source already uses 0.ts to 2.ts with
        // \n line ends, so the served copy equals PLAYLIST exactly.
        assertEquals(PLAYLIST, fetch(cacheUrl));

        // Cleared so that await cannot match answers left from earlier steps.
        mAnswers.clear();
        mModule.delCacheUrl(json("url", url), mCallback);
        await("code", 0);
        mModule.isFinish(json("url", url), mCallback);
        await("text", "下载未完成");
        mModule.hlsStart(json("url", mUrl + "/missing.m3u8"), mCallback);
        // A failed download answers with its URL.
        await("url", mUrl + "/missing.m3u8");
        mModule.hlsStart(json("url", ""), mCallback);
        await("text", "失败");
    }

    private static JSONObject json(String key, Object value) {
        return new JSONObject().fluentPut(key, value);
    }

    private static JSONObject push(String url, String name) {
        return json("url", url).fluentPut("device", json("name", name));
    }

    private JSONObject await(String key, Object value) throws InterruptedException {
        // Answers that do not match are discarded; 5 seconds without any answer fails the test.
        for (JSONObject next; (next = mAnswers.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (value.equals(next.get(key))) {
                return next;
            }
        }
        throw new AssertionError("no answer with " + key + " " + value);
    }

    private static String fetch(String url) throws Exception {
        // ISO-8859-1 maps each byte to one char, so encrypted bytes decode without errors and
        // compare byte for byte.
        return new Scanner(new URL(url).openStream(), "ISO-8859-1").useDelimiter("\\A").next();
    }
}
