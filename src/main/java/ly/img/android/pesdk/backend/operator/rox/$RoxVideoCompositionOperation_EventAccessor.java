/*
 * Delivers seventeen handlers, twelve worker-thread and five synchronous, to
 * RoxVideoCompositionOperation objects in this set, each mapped to one operation callback. Trim
 * start and end times and video list changes arrive on both paths: the synchronous handlers
 * refresh the timeline, and the worker-thread ones recompute the range or reorder videos. When an
 * object is added, add replays range and editor callbacks for matching entries in initStates.
 * Export completion is not forwarded at once but passed to this set's TimeOutObject, whose
 * callback calls onVideoExportDone with the EditorShowState.
 */
package ly.img.android.pesdk.backend.operator.rox;

import ly.img.android.events.$EventCall_EditorSaveState_EXPORT_DONE;
import ly.img.android.events.$EventCall_EditorSaveState_EXPORT_START;
import ly.img.android.events.$EventCall_EditorShowState_RESUME;
import ly.img.android.events.$EventCall_TrimSettings_END_TIME;
import ly.img.android.events.$EventCall_TrimSettings_START_TIME;
import ly.img.android.events.$EventCall_VideoCompositionSettings_VIDEO_LIST_CHANGED;
import ly.img.android.events.$EventCall_VideoCompositionSettings_VIDEO_SELECTED;
import ly.img.android.events.$EventCall_VideoCompositionSettings_VIDEO_START_TIME;
import ly.img.android.events.$EventCall_VideoState_REQUEST_NEXT_FRAME;
import ly.img.android.events.$EventCall_VideoState_REQUEST_SEEK;
import ly.img.android.events.$EventCall_VideoState_SEEK_START;
import ly.img.android.events.$EventCall_VideoState_SEEK_STOP;
import ly.img.android.events.$EventCall_VideoState_VIDEO_START;
import ly.img.android.events.$EventCall_VideoState_VIDEO_STOP;

@SuppressWarnings("all")
@Deprecated
public class $RoxVideoCompositionOperation_EventAccessor extends ly.img.android.pesdk.backend.model.state.manager.$EventSet implements
        $EventCall_VideoState_VIDEO_STOP.WorkerThread<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_TrimSettings_END_TIME.WorkerThread<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_VideoState_REQUEST_NEXT_FRAME.WorkerThread<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_EditorShowState_RESUME.WorkerThread<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_VideoState_SEEK_START.WorkerThread<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_VideoState_REQUEST_SEEK.WorkerThread<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_TrimSettings_END_TIME.Synchrony<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_VideoCompositionSettings_VIDEO_LIST_CHANGED.WorkerThread<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_VideoCompositionSettings_VIDEO_LIST_CHANGED.Synchrony<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_EditorSaveState_EXPORT_DONE.WorkerThread<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_VideoState_VIDEO_START.WorkerThread<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_VideoCompositionSettings_VIDEO_START_TIME.Synchrony<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_VideoState_SEEK_STOP.WorkerThread<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_TrimSettings_START_TIME.Synchrony<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_VideoCompositionSettings_VIDEO_SELECTED.Synchrony<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_EditorSaveState_EXPORT_START.WorkerThread<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>,
        $EventCall_TrimSettings_START_TIME.WorkerThread<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation> {
    
    @Override
    public synchronized void add(Object rawObject) {
        // The cast throws ClassCastException for any other type before the object is added.
        ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object = (ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation) rawObject;
        super.add(object);
        // If initStates contains either trim key, onVideoRangeChanged runs once, not once per key,
        // matching what the worker-thread trim handlers do.
        if(initStates.contains("TrimSettings.START_TIME") || initStates.contains("TrimSettings.END_TIME")) {
            object.onVideoRangeChanged();
        }
        // A RESUME entry makes the new object run showEditor, the same call the RESUME worker
        // handler makes.
        if(initStates.contains("EditorShowState.RESUME")) {
            object.showEditor();
        }
    }

    // Trim start, trim end and VIDEO_LIST_CHANGED are listed here and in the worker list because
    // this class implements both interfaces for them, with a different callback on each path.
    private static final String[] synchronyEventNames = new String[]{
            "TrimSettings.END_TIME",
            "VideoCompositionSettings.VIDEO_LIST_CHANGED",
            "VideoCompositionSettings.VIDEO_START_TIME",
            "TrimSettings.START_TIME",
            "VideoCompositionSettings.VIDEO_SELECTED",
            };
    private static final String[] mainThreadEventNames = new String[]{
    };
    // Handlers for these names run on a worker thread and cover playback, seeking, trim range,
    // list reordering and the start and end of export.
    private static final String[] workerThreadEventNames = new String[]{
            "VideoState.VIDEO_STOP",
            "TrimSettings.END_TIME",
            "VideoState.REQUEST_NEXT_FRAME",
            "EditorShowState.RESUME",
            "VideoState.SEEK_START",
            "VideoState.REQUEST_SEEK",
            "VideoCompositionSettings.VIDEO_LIST_CHANGED",
            "EditorSaveState.EXPORT_DONE",
            "VideoState.VIDEO_START",
            "VideoState.SEEK_STOP",
            "EditorSaveState.EXPORT_START",
            "TrimSettings.START_TIME",
            };

    @Override
    public String[] getSynchronyEventNames() {
        return synchronyEventNames;
    }

    @Override
    public String[] getMainThreadEventNames() {
        return mainThreadEventNames;
    }

    @Override
    public String[] getWorkerThreadEventNames() {
        return workerThreadEventNames;
    }



/* Event Calls */


    @Override
    public void $callEvent_VideoState_VIDEO_STOP_WORKER_THREAD(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        // Each handler guarded by !isRevert does nothing for a reverted event; only the two
        // worker-thread trim handlers and RESUME run on reverts too.
        if (!isRevert)object.onVideoStop();
    }


    @Override
    public void $callEvent_TrimSettings_END_TIME_WORKER_THREAD(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        // Unguarded, so the range is recomputed also when a trim end value is reverted.
        object.onVideoRangeChanged();
    }


    @Override
    public void $callEvent_VideoState_REQUEST_NEXT_FRAME_WORKER_THREAD(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        if (!isRevert)object.onVideoExportRequestNextFrame();
    }


    @Override
    public void $callEvent_EditorShowState_RESUME_WORKER_THREAD(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        object.showEditor();
    }


    @Override
    public void $callEvent_VideoState_SEEK_START_WORKER_THREAD(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        if (!isRevert)object.onVideoSeekStart();
    }


    @Override
    public void $callEvent_VideoState_REQUEST_SEEK_WORKER_THREAD(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        if (!isRevert)object.onVideoSeek();
    }


    @Override
    public void $callEvent_TrimSettings_END_TIME(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        // The synchronous path only refreshes the timeline; the range for the same event is
        // recomputed by the worker-thread handler.
        if (!isRevert)object.onTimelineUpdate();
    }


    @Override
    public void $callEvent_VideoCompositionSettings_VIDEO_LIST_CHANGED_WORKER_THREAD(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        // The worker-thread side of a list change reorders the videos, while the synchronous side
        // below refreshes the timeline.
        if (!isRevert)object.onVideoReorder();
    }


    @Override
    public void $callEvent_VideoCompositionSettings_VIDEO_LIST_CHANGED(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        if (!isRevert)object.onTimelineUpdate();
    }


    @Override
    public void $callEvent_EditorSaveState_EXPORT_DONE_WORKER_THREAD(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        // Rather than calling the object directly, this schedules onVideoExportDone through the
        // TimeOutObject with a delay value of 1000. The callback later receives this same object.
        if (!isRevert) onVideoExportDone.setTimeOut(1000, object);
    }


    @Override
    public void $callEvent_VideoState_VIDEO_START_WORKER_THREAD(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        if (!isRevert)object.onVideoStart();
    }


    @Override
    public void $callEvent_VideoCompositionSettings_VIDEO_START_TIME(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        if (!isRevert)object.onTimelineUpdate();
    }


    @Override
    public void $callEvent_VideoState_SEEK_STOP_WORKER_THREAD(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        if (!isRevert)object.onVideoSeekStop();
    }


    @Override
    public void $callEvent_TrimSettings_START_TIME(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        if (!isRevert)object.onTimelineUpdate();
    }


    @Override
    public void $callEvent_VideoCompositionSettings_VIDEO_SELECTED(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        if (!isRevert)object.onTimelineUpdate();
    }


    @Override
    public void $callEvent_EditorSaveState_EXPORT_START_WORKER_THREAD(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        // Export start is forwarded immediately, unlike export done.
        if (!isRevert)object.onVideoExportStarts();
    }


    @Override
    public void $callEvent_TrimSettings_START_TIME_WORKER_THREAD(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object, boolean isRevert) {
        // Like the END_TIME worker handler, this also runs on reverts.
        object.onVideoRangeChanged();
    }


    // Each accessor instance owns its own TimeOutObject, and the callback is attached when the
    // field is initialised.
    private ly.img.android.pesdk.utils.TimeOutObject<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation> onVideoExportDone = new ly.img.android.pesdk.utils.TimeOutObject().setCallback(new ly.img.android.pesdk.utils.TimeOutObject.Callback<ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation>() {
        @Override
        public void onTimeOut(ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation object) {
            // EditorShowState is looked up from this set's state model when the timeout fires, not
            // when EXPORT_DONE arrived.
            object.onVideoExportDone((ly.img.android.pesdk.backend.model.state.EditorShowState) $RoxVideoCompositionOperation_EventAccessor.this.getStateModel(ly.img.android.pesdk.backend.model.state.EditorShowState.class));
        }
    });
}
