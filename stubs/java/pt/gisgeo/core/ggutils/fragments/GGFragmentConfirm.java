// Stand-in for the maker's pt.gisgeo.core library (not available): a confirm/cancel dialog fragment.
package pt.gisgeo.core.ggutils.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class GGFragmentConfirm extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /** Told which button was pressed (true for confirm) and this fragment's tag. */
    public interface OnConfirmListenner {
        void onConfirm(boolean confirmed, String tag);
    }

    private OnConfirmListenner listener;

    public static GGFragmentConfirm newInstance() {
        GGFragmentConfirm frag = new GGFragmentConfirm();
        frag.setArguments(new Bundle());
        return frag;
    }

    public void setTitle(String title) {
        requireArguments().putString(ARG_TITLE, title);
    }

    public void setMessage(String message) {
        requireArguments().putString(ARG_MESSAGE, message);
    }

    public void setOnConfirmListenner(OnConfirmListenner listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> notifyListener(true))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> notifyListener(false))
                .create();
    }

    private void notifyListener(boolean confirmed) {
        if (listener != null)
            listener.onConfirm(confirmed, getTag());
    }
}
