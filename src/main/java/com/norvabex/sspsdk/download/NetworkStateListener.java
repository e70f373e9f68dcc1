package com.norvabex.sspsdk.download;

import unnamed.StateListener;
import unnamed.TaskExecutor;

class NetworkStateListener implements StateListener {
    final DownloadManager downloadManager;

    NetworkStateListener(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    @Override
    public void onStateChanged(Object state) {
        // state must be a Boolean. installReceiver is assigned before this listener is added, so it is
        // set here.
        boolean background = (boolean) state;
        if (background) {
            this.downloadManager.installReceiver.unregister();
        } else {
            // Re-registering is followed by a full install check to catch installs that happened
            // while the receiver was unregistered.
            this.downloadManager.installReceiver.register();
            TaskExecutor.getInstance().execute(new InstallCheckTask(this.downloadManager));
        }
    }
}
