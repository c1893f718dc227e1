/*
 * Builds and runs the small set of call controls shown while a call sits in system
 * picture-in-picture: microphone, camera and end/leave. build reads the current VoIPService state,
 * makes one prioritized candidate per control, trims them to the system's action limit and returns
 * them in a fixed display order; perform later carries out whichever id the system reports.
 * onSystemEnter and onSystemExit bracket a picture-in-picture session and set the shared
 * cameraWasOn flag that build consults, so onSystemEnter must run before the first build. stateKey
 * packs the same state into a number whose change can signal that the actions need rebuilding.
 */
package org.telegram.ui.Components.voip;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.voip.Instance;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.GroupCallActivity;

import unnamed.SystemAction;

final class CallPipActions {
    static final int ACTION_MIC = 1;
    static final int ACTION_CAMERA = 2;
    static final int ACTION_END = 3;

    /**
     * When the system allows fewer actions than offered, the ones with the
     * highest priority are kept.
     */
    private static final int PRIORITY_MIC = 100;
    /**
     * Camera-on outranks end so a running camera can always be stopped, while camera-off ranks
     * last and is the first control dropped.
     */
    private static final int PRIORITY_CAMERA_ON = 90;
    private static final int PRIORITY_END = 80;
    private static final int PRIORITY_CAMERA_OFF = 60;

    /**
     * True when the camera was not inactive at onSystemEnter; it keeps a "start video" control
     * offered after the user turns the camera off during the session.
     */
    private static boolean cameraWasOn;

    private CallPipActions() {
    }

    static final class Candidate {
        final SystemAction action;
        final int priority;
        /**
         * Display position, independent of priority: mic 0, camera 1, end 2.
         */
        final int order;
        public Candidate(SystemAction action, int priority, int order) {
            this.action = action;
            this.priority = priority;
            this.order = order;
        }
    }

    /**
     * Appends at most maxActions actions to the list; nothing is added when there is no call or
     * the limit is zero or negative.
     */
    public static void build(List<SystemAction> to, int maxActions, boolean inGroup) {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null || maxActions <= 0) {
            return;
        }
        ArrayList<Candidate> candidates = new ArrayList<>(3);
        // While muted by an admin the mic control becomes raise or cancel hand; its last
        // constructor argument is false once the hand is already raised.
        if (inGroup && service.mutedByAdmin()) {
            boolean raisedHand;
            ChatObject.Call call = service.groupCall;
            if (call != null) {
                // A raised hand is read from this user's own participant entry having a non-zero
                // raise_hand_rating; a missing entry or missing call counts as not raised.
                TLRPC.GroupCallParticipant self = call.participants.get(service.getSelfId());
                raisedHand = self != null && self.raise_hand_rating != 0;
            } else {
                raisedHand = false;
            }
            candidates.add(new Candidate(new SystemAction(
                LocaleController.getString(raisedHand ? R.string.VoipGroupCancelRaiseHand : R.string.VoipMutedTapForSpeak),
                ACTION_MIC, R.drawable.msg_voice_muted, !raisedHand), PRIORITY_MIC, 0));
        } else if (service.isMicMute()) {
            candidates.add(new Candidate(new SystemAction(LocaleController.getString(R.string.VoipUnmute),
                ACTION_MIC, R.drawable.msg_voice_muted, true), PRIORITY_MIC, 0));
        } else {
            candidates.add(new Candidate(new SystemAction(LocaleController.getString(R.string.VoipMute),
                ACTION_MIC, R.drawable.msg_voice_unmuted, true), PRIORITY_MIC, 0));
        }

        int cameraState = service.getVideoState(false);
        if (cameraState == Instance.VIDEO_STATE_ACTIVE) {
            candidates.add(new Candidate(new SystemAction(LocaleController.getString(R.string.VoipStopVideo),
                ACTION_CAMERA, R.drawable.pip_camera_on, true), PRIORITY_CAMERA_ON, 1));
        } else if (cameraWasOn || cameraState == Instance.VIDEO_STATE_PAUSED) {
            candidates.add(new Candidate(new SystemAction(LocaleController.getString(R.string.VoipStartVideo),
                ACTION_CAMERA, R.drawable.pip_camera_off, canStartCamera(service, inGroup)),
                PRIORITY_CAMERA_OFF, 1));
        }

        candidates.add(new Candidate(new SystemAction(
            LocaleController.getString(inGroup ? R.string.VoipGroupLeave : R.string.VoipEndCall),
            ACTION_END, R.drawable.msg_endcall, true), PRIORITY_END, 2));

        // drop the lowest-priority actions, then restore the display order
        Collections.sort(candidates, (first, second) -> Integer.compare(second.priority, first.priority));
        while (candidates.size() > maxActions) {
            candidates.remove(candidates.size() - 1);
        }
        // Reordering by order puts the survivors back in mic, camera, end sequence whatever their
        // priorities.
        Collections.sort(candidates, (first, second) -> Integer.compare(first.order, second.order));
        for (Candidate candidate : candidates) {
            to.add(candidate.action);
        }
    }

    /**
     * The camera permission is checked first; in a group call the call must also exist and allow
     * recording video.
     */
    private static boolean canStartCamera(VoIPService service, boolean inGroup) {
        if (ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return !inGroup || (service.groupCall != null && service.groupCall.canRecordVideo());
    }

    public static void onSystemEnter() {
        VoIPService service = VoIPService.getSharedInstance();
        cameraWasOn = service != null && service.getVideoState(false) != Instance.VIDEO_STATE_INACTIVE;
    }

    public static void onSystemExit() {
        cameraWasOn = false;
    }

    /**
     * Ids other than the three action constants are ignored, as is any id when there is no call.
     */
    public static void perform(int actionId, boolean inGroup) {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            return;
        }
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d("call pip: action " + actionId + ", camera " + service.getVideoState(false) + ", mic muted " + service.isMicMute());
        }
        if (actionId == ACTION_MIC) {
            if (inGroup && service.mutedByAdmin()) {
                // An admin-muted user cannot unmute, so the mic action goes to editCallMember for
                // the current user with the true flag instead of toggling.
                service.editCallMember(UserConfig.getInstance(service.getAccount()).getCurrentUser(), null, null, null, true, null);
            } else {
                service.setMicMute(!service.isMicMute(), false, true);
            }
        } else if (actionId == ACTION_CAMERA) {
            int cameraState = service.getVideoState(false);
            if (cameraState == Instance.VIDEO_STATE_ACTIVE) {
                service.setVideoState(false, Instance.VIDEO_STATE_INACTIVE);
            } else if (canStartCamera(service, inGroup)) {
                if (cameraState == Instance.VIDEO_STATE_INACTIVE) {
                    service.createCaptureDevice(false);
                    service.requestVideoCall(false);
                }
                service.setVideoState(false, Instance.VIDEO_STATE_ACTIVE);
            }
        } else if (actionId == ACTION_END) {
            if (inGroup) {
                // Group calls leave through GroupCallActivity.onLeaveClick; one-to-one calls hang
                // up directly.
                GroupCallActivity.onLeaveClick(ApplicationLoader.applicationContext, null, false, true);
            } else {
                service.hangUp();
            }
        }
    }

    /**
     * Video state sits above two flag bits: mic muted is 2, admin-muted is 1, so a state of 2
     * while muted gives 2 << 2 | 2 = 10; a raised hand also sets bit 32; no call gives 0.
     */
    public static long stateKey() {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            return 0;
        }
        ChatObject.Call call = service.groupCall;
        TLRPC.GroupCallParticipant self = call != null ? call.participants.get(service.getSelfId()) : null;
        boolean raisedHand = self != null && self.raise_hand_rating != 0;
        return (long) service.getVideoState(false) << 2
            | (service.isMicMute() ? 2 : 0)
            | (service.mutedByAdmin() ? 1 : 0)
            | (raisedHand ? 1L << 32 : 0);
    }
}
