/*
 * Shows a single informational message with one button that dismisses it. The dialog is built as a
 * DialogFragment so the fragment manager restores it when the screen is recreated.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.adsplatform.R;

public class InfoDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.gap_info)
                .setPositiveButton(R.string.gap_ok, null)
                .create();
    }
}
