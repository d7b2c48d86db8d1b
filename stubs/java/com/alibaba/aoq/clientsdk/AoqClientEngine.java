/*
 * Stand-in for the AOQ client SDK's AoqClientEngine (com.alibaba.aoq.clientsdk), which has no
 * served package. The engine talks to a remote AOQ media server that this build does not have, so
 * this one keeps the settings it is given and, on connect, reports from its own thread that the
 * connection failed. Data messages are refused because no connection is ever up.
 */
package com.alibaba.aoq.clientsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class AoqClientEngine {
    public enum AoqTrackType { AoqTrackTypeAudio, AoqTrackTypeData }

    public enum AoqEncoderType { AoqEncoderTypeAudioPCM }

    public enum AoqConnectionStatus {
        AoqConnectionStatusDisconnected, AoqConnectionStatusConnected, AoqConnectionStatusFailed
    }

    public static final class AoqRelayEndpoint {
        public String endpoint;
        public int port;
        public int tcpPort;
        public int routeIndex;
    }

    public static final class AoqTrackParam {
        public AoqTrackType trackType;
    }

    public static final class AoqConnectConfig {
        public String token;
        public String sid;
        public String certFingerprint;
        public String workspaceIdHash;
        public List<AoqRelayEndpoint> relayEndpoints = new ArrayList<>();
        public List<AoqTrackParam> publishTracks = new ArrayList<>();
        public List<AoqTrackParam> subscribeTracks = new ArrayList<>();
    }

    public static final class AoqCreateConfig {
        public String workDir;
        public boolean enableDumpAudio;
    }

    public static final class AoqAudioCodecConfig {
        public AoqTrackType trackType;
        public AoqEncoderType codecType;
        public int sampleRate;
        public int channel;
        public int bitrate;
    }

    public static final class AoqDataMsg {
        public byte[] data;
    }

    /** The SDK has one engine per process; destroy() releases it. */
    private static AoqClientEngine instance;

    private volatile AoqClientListener listener;
    private volatile AoqConnectionStatus status = AoqConnectionStatus.AoqConnectionStatusDisconnected;
    private final EnumSet<AoqTrackType> sending = EnumSet.allOf(AoqTrackType.class);
    private AoqAudioCodecConfig audioCodec;

    private AoqClientEngine(AoqClientListener listener) {
        this.listener = listener;
    }

    public static synchronized AoqClientEngine createEngine(
            Context context, AoqCreateConfig config, AoqClientListener listener) {
        if (instance != null) instance.listener = null;
        instance = new AoqClientEngine(listener);
        return instance;
    }

    public static synchronized void destroy() {
        if (instance == null) return;
        instance.listener = null;
        instance.status = AoqConnectionStatus.AoqConnectionStatusDisconnected;
        instance = null;
    }

    public synchronized int setAudioEncoderConfig(AoqAudioCodecConfig config) {
        audioCodec = config;
        return 0;
    }

    public synchronized int enableSendMediaStream(AoqTrackType track, boolean enable) {
        if (enable) sending.add(track);
        else sending.remove(track);
        return 0;
    }

    /**
     * Accepts the request and reports the outcome later from the engine thread, as the SDK does.
     * No AOQ relay is reachable from this build, so the outcome is always a failed connection.
     */
    public int connect(AoqConnectConfig config) {
        new Thread(() -> {
            status = AoqConnectionStatus.AoqConnectionStatusFailed;
            AoqClientListener current = listener;
            if (current != null) current.onConnectionStatusChange(status);
        }, "aoq-engine").start();
        return 0;
    }

    public synchronized int sendDataMsg(AoqDataMsg message) {
        boolean up = status == AoqConnectionStatus.AoqConnectionStatusConnected;
        return up && sending.contains(AoqTrackType.AoqTrackTypeData) && message.data != null ? 0 : -1;
    }
}
