/*
 * Fetches parts of a group call broadcast stream and the stream's live edge over the account's
 * connection, and turns each server reply into a result for BroadcastController callbacks.
 * loadPart and requestLiveEdge send their requests to one fixed datacenter, and replies enter
 * through the static handle entry points, which reach the private reply handlers. Those handlers
 * map the reply on the calling thread and then queue a task carrying the result on the executor.
 * The live edge comes from the first stream channel's last timestamp when isUnified is set, and
 * otherwise from the connection's current time. In the unified case the channel list goes to the
 * optional listener before the callback gets the edge.
 */
package org.telegram.messenger.broadcast;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_phone;

import unnamed.ChannelsAndEdgeTask;
import unnamed.LiveEdgeTask;
import unnamed.PartAnswerTask;
import unnamed.PartCancellable;
import unnamed.ResponseHandler;

public final class BroadcastNetwork {
    /**
     * Every part is asked for in a single call from offset 0, with these byte caps: 131072 for
     * audio-only parts and 524288 for parts with a video channel.
     */
    private static final int AUDIO_PART_LIMIT = 128 * 1024;
    private static final int VIDEO_PART_LIMIT = 512 * 1024;

    private final int currentAccount;
    private final TLRPC.InputGroupCall inputCall;
    /**
     * Every request from this instance is sent to this datacenter.
     */
    private final int datacenterId;
    /**
     * Chooses how requestLiveEdge works: a stream channels query when true, the connection's
     * current time when false.
     */
    private final boolean isUnified;
    /**
     * Results are handed on only through tasks queued here, never inline on the reply path.
     */
    private final Executor executor;
    /**
     * May be null, in which case publishChannelsAndEdge skips it.
     */
    private final StreamChannelsListener channelsListener;

    public BroadcastNetwork(
        int currentAccount,
        TLRPC.InputGroupCall inputCall,
        int datacenterId,
        boolean isUnified,
        Executor executor,
        StreamChannelsListener channelsListener
    ) {
        this.currentAccount = currentAccount;
        this.inputCall = inputCall;
        this.datacenterId = datacenterId;
        this.isUnified = isUnified;
        this.executor = executor;
        this.channelsListener = channelsListener;
    }

    // Entry points used by the task and handler classes.
    public static void handleStreamChannelsReply(
        BroadcastNetwork network,
        BroadcastController.LiveEdgeCallback callback,
        TLObject response,
        TLRPC.TL_error error,
        long serverNowMs
    ) {
        // serverNowMs is not used on this path; the edge comes only from the channel timestamps.
        network.onStreamChannelsReply(callback, response, error, serverNowMs);
    }

    /**
     * requestId is the token sendRequest returned in loadPart.
     */
    public static void cancelPartRequest(BroadcastNetwork network, int requestId) {
        network.cancelRequest(requestId);
    }

    public static void deliverPartAnswer(
        BroadcastController.PartCallback callback,
        BroadcastController.PartAnswer answer
    ) {
        notifyPartAnswer(callback, answer);
    }

    /**
     * Looked up on every call by account index rather than stored.
     */
    private ConnectionsManager connections() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    public static void handlePartReply(
        BroadcastNetwork network,
        BroadcastController.PartCallback callback,
        TLObject response,
        TLRPC.TL_error error,
        long serverNowMs
    ) {
        // serverNowMs is stamped onto the mapped answer.
        network.onPartReply(callback, response, error, serverNowMs);
    }

    public static void deliverChannelsAndEdge(
        BroadcastNetwork network,
        ArrayList channels,
        BroadcastController.LiveEdgeCallback callback,
        long edgeMs
    ) {
        network.publishChannelsAndEdge(channels, callback, edgeMs);
    }

    public static void deliverLiveEdge(BroadcastController.LiveEdgeCallback callback, long edgeMs) {
        notifyLiveEdge(callback, edgeMs);
    }

    private static void notifyPartAnswer(
        BroadcastController.PartCallback callback,
        BroadcastController.PartAnswer answer
    ) {
        callback.onAnswer(answer);
    }

    private static void notifyLiveEdge(BroadcastController.LiveEdgeCallback callback, long edgeMs) {
        callback.onLiveEdge(edgeMs);
    }

    public BroadcastController.Cancellable loadPart(
        BroadcastController.PartRequest request,
        BroadcastController.PartCallback callback
    ) {
        final TLRPC.TL_upload_getFile req = new TLRPC.TL_upload_getFile();
        final TLRPC.TL_inputGroupCallStream stream = new TLRPC.TL_inputGroupCallStream();
        stream.call = inputCall;
        stream.time_ms = request.timestampMs;
        stream.scale = 0;
        // Flag bit 1 marks the video fields as present, so audio-only parts (videoChannel 0) leave
        // both the flag and the channel and quality fields unset.
        if (request.videoChannel != 0) {
            stream.flags |= 1;
            stream.video_channel = request.videoChannel;
            stream.video_quality = request.videoQuality;
        }
        req.location = stream;
        req.offset = 0;
        // For example, videoChannel 2 asks for up to 524288 bytes, and videoChannel 0 for up to
        // 131072.
        req.limit = request.videoChannel != 0 ? VIDEO_PART_LIMIT : AUDIO_PART_LIMIT;

        // The token returned here is what cancelRequest later needs, so it is passed into the
        // returned Cancellable.
        final int token = connections().sendRequest(req, new ResponseHandler(this, callback, (byte) 18), 2, 2, datacenterId);
        return new PartCancellable(this, token, (byte) 3);
    }

    private void onPartReply(
        BroadcastController.PartCallback callback,
        TLObject response,
        TLRPC.TL_error error,
        long serverNowMs
    ) {
        // Mapping runs on the thread that got the reply; only the delivery goes through the
        // executor.
        BroadcastController.PartAnswer answer = mapAnswer(response, error, serverNowMs);

        executor.execute(new PartAnswerTask(callback, answer, (byte) 19));
    }

    /**
     * Sorts a reply into data, notReady, rejoin or resync. A CDN redirect is treated as notReady
     * rather than followed. An error such as FLOOD_WAIT_5 or TIME_TOO_BIG gives notReady,
     * GROUPCALL_JOIN_MISSING gives rejoin, and any other error gives resync, as does a reply with
     * neither a file nor an error.
     */
    public static BroadcastController.PartAnswer mapAnswer(Object response, TLRPC.TL_error error, long serverNowMs) {
        if (response instanceof TLRPC.TL_upload_file) {
            final TLRPC.TL_upload_file upload = (TLRPC.TL_upload_file) response;
            // A null buffer gives a data answer of length 0 rather than a failure.
            final int length = upload.bytes == null ? 0 : upload.bytes.limit();
            final byte[] bytes = new byte[length];
            if (length > 0) {
                // Rewinds first so the copy always starts at index 0, whatever was read from the
                // buffer before.
                upload.bytes.position(0);
                upload.bytes.readBytes(bytes, false);
            }
            return BroadcastController.PartAnswer.data(bytes, length, serverNowMs);
        } else if (response instanceof TLRPC.TL_upload_fileCdnRedirect) {
            return BroadcastController.PartAnswer.notReady(serverNowMs);
        } else {
            // A missing error or missing text matches none of the checks below, so it ends in
            // resync.
            final String text = error == null || error.text == null ? "" : error.text;
            if (text.startsWith("FLOOD_WAIT") || "TIME_TOO_BIG".equals(text)) {
                return BroadcastController.PartAnswer.notReady(serverNowMs);
            }
            if ("GROUPCALL_JOIN_MISSING".equals(text)) {
                return BroadcastController.PartAnswer.rejoin();
            }
            return BroadcastController.PartAnswer.resync(serverNowMs);
        }
    }

    public void requestLiveEdge(BroadcastController.LiveEdgeCallback callback) {
        if (isUnified) {
            final TL_phone.getGroupCallStreamChannels req = new TL_phone.getGroupCallStreamChannels();
            req.call = inputCall;
            connections().sendRequest(req, new ResponseHandler(this, callback, (byte) 19), 2, 2, datacenterId);
        } else {
            // Without unified channels the edge is just the connection's current time, still
            // delivered through the executor.
            final long now = connections().getCurrentTimeMillis();
            executor.execute(new LiveEdgeTask(callback, now, (byte) 1));
        }
    }

    private void onStreamChannelsReply(
        BroadcastController.LiveEdgeCallback callback,
        TLObject response,
        TLRPC.TL_error error,
        long serverNowMs
    ) {
        // These stay null and 0 on an error or an unexpected reply, so the listener is skipped and
        // an edge of 0 is reported.
        ArrayList<TL_phone.TL_groupCallStreamChannel> channels = null;
        long edgeMs = 0;
        if (response instanceof TL_phone.groupCallStreamChannels) {
            channels = ((TL_phone.groupCallStreamChannels) response).channels;
            if (!channels.isEmpty() && channels.get(0).last_timestamp_ms > 0) {
                // The edge is set one second past the first channel's last timestamp, so 50000
                // becomes 51000. An empty list or a non-positive timestamp leaves it at 0.
                edgeMs = channels.get(0).last_timestamp_ms + 1000L;
            }
        }

        executor.execute(new ChannelsAndEdgeTask(this, channels, callback, edgeMs, (byte) 0));
    }

    private void publishChannelsAndEdge(
        ArrayList<TL_phone.TL_groupCallStreamChannel> channels,
        BroadcastController.LiveEdgeCallback callback,
        long edgeMs
    ) {
        // An empty list still reaches the listener; only a null list is skipped.
        if (channels != null && channelsListener != null) {
            channelsListener.onStreamChannels(channels);
        }
        callback.onLiveEdge(edgeMs);
    }

    private void cancelRequest(int requestId) {
        connections().cancelRequest(requestId, true);
    }

    /**
     * Gets the channel list from each successful unified live-edge query, before the callback gets
     * the edge.
     */
    public interface StreamChannelsListener {
        void onStreamChannels(ArrayList<TL_phone.TL_groupCallStreamChannel> channels);
    }
}
