package ui.listeners;

import androidx.activity.result.ActivityResultCallback;

import de.lorsaza.allintune.android.fragments.MainFragment;

/**
 * A result listener that processes the microphone permission result.
 *
 */
public final class PermissionResultListener implements ActivityResultCallback<Boolean> {
    /**
     * The corresponding fragment.
     */
    public final MainFragment fragment;

    @Override
    public final void onActivityResult(final Boolean granted) {
        // Close the activity if the permission was denied.
        if (!granted) {
            // Unboxing a null result here would throw, so the result is expected to be a non-null
            // Boolean.
            fragment.getActivity().finish();
        }
    }

    /**
     * Constructs a new PermissionResultListener object.
     *
     * @param fragment The fragment to react to.
     */
    public PermissionResultListener(final MainFragment fragment) {
        this.fragment = fragment;
    }
}
