package ui.listeners;

import android.Manifest;
import android.content.DialogInterface;

import de.lorsaza.allintune.android.fragments.MainFragment;

/**
 * Dialog button handler that asks for the microphone permission.
 */
public class RecordPermissionClickListener implements DialogInterface.OnClickListener {
    /**
     * The corresponding fragment.
     */
    public final MainFragment fragment;

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        // Requests RECORD_AUDIO for every button; the button index i is ignored.
        fragment.permissionLauncher.launch(Manifest.permission.RECORD_AUDIO, null);
    }

    /**
     * Constructs a new RecordPermissionClickListener object.
     *
     * @param fragment The fragment to react to.
     */
    public RecordPermissionClickListener(final MainFragment fragment) {
        this.fragment = fragment;
    }
}
