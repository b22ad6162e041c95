/*
 * Shows a NumberPicker dialog over dataArray, starts it on the entry that matches the target
 * TextView's current text, and on Done writes the chosen entry back into that TextView.
 * onCreateDialog reads the TextView text first, then checks whether the activity holds a fragment
 * tagged "classFragment", builds the picker through createDialogView, and styles the buttons once
 * the dialog is shown. When that tagged fragment exists, Done also stores the choice in the static
 * pickerValue and pickerIndex and calls the static DialogOkButtonInterface. That listener must be
 * registered through setDialogOkButtonInterface before Done is pressed. The static fields are
 * shared by every instance, so the last Done wins.
 */
package taskManager.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorrotia.erezmobile.R;

/**
 * Picker dialog that writes the chosen entry of dataArray into the TextView it was given. Call
 * setmTextView and setDataArray before the dialog is shown. When the system recreates it (after a
 * rotation or a process restore) neither is set, so it closes instead of opening.
 */
public class DialogFragment extends androidx.fragment.app.DialogFragment {

    private TextView mTextView;
    private String[] dataArray;
    private String mTextViewString;
    private String defaultPickValue;
    private boolean isClassificationFragment = false;
    /**
     * Written only on Done while a "classFragment" is present, for the registered listener to
     * read; pickerValue keeps the raw entry, including " " for the blank choice.
     */
    public static String pickerValue;
    public static int pickerIndex;

    private NumberPicker numberPicker;
    /**
     * Static, so one registration serves every dialog instance until it is replaced.
     */
    public static DialogOkButtonInterface dialogOkButtonInterface;

    public static void setDialogOkButtonInterface(DialogOkButtonInterface dialogOkButtonInterface) {
        DialogFragment.dialogOkButtonInterface = dialogOkButtonInterface;
    }

    public void setmTextView(TextView mTextView) {
        this.mTextView = mTextView;
    }

    public void setDataArray(String[] dataArray) {
        this.dataArray = dataArray;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowsDialog(false) comes before dismiss so the fragment builds no dialog; building
        // one would run onCreateDialog, which reads mTextView.
        if (mTextView == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Captured before createDialogView runs, because the picker's starting position is looked
        // up from this text.
        mTextViewString = mTextView.getText().toString();

        //Check if calling Fragment is a Classification Fragment
        checkForClassificationPicker();

        final AlertDialog dialog= new AlertDialog.Builder(getActivity())
                .setView(createDialogView())
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // An empty array offers nothing to pick, so Done changes nothing.
                        if (dataArray.length == 0)
                            return;
                        // An entry of a single space stands for "no value": the TextView is
                        // cleared instead of being shown a blank space.
                        if (!dataArray[numberPicker.getValue()].equals(" "))
                            mTextView.setText(dataArray[numberPicker.getValue()]);
                        else
                            mTextView.setText(null);

                        //Check if calling Fragment is a Classification Fragment
                        //Update value in parent fragment
                        if(isClassificationFragment){
                            pickerValue = dataArray[numberPicker.getValue()];
                            pickerIndex = numberPicker.getValue();
                            dialogOkButtonInterface.okClick();
                        }
                    }

                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
        // Back or an outside tap closes the dialog without touching the TextView, the same as
        // Cancel.
        dialog.setCancelable(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // The buttons exist only once the dialog is shown, which is why this styling runs
                // in onShow. Both buttons get the positive button's LayoutParams object with
                // weight 10, so they share the bar with equal weight.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button c = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)b.getLayoutParams();
                layoutParams.weight = 10;
                b.setLayoutParams(layoutParams);
                c.setLayoutParams(layoutParams);

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#0080c5"));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED);
            }
        });

        return dialog;
    }

   /**
    * Looks up the index of the current text, turns it into defaultPickValue and looks it up again
    * to set the picker. For example, with {"A","B","C"} and text "B", index 1 gives "B", and
    * setValue(1) follows. Text that is not in the array, such as "X", gives index 0, so the picker
    * starts on the first entry.
    */
   public View createDialogView()
    {
        View  view = getActivity().getLayoutInflater().inflate(R.layout.custom_picker, null, false);
        numberPicker = view.findViewById(R.id.picker);

        // With an empty array the picker is left unconfigured and defaultPickValue stays null.
        if(dataArray.length != 0)
            defaultPickValue = dataArray[getDefaultPickerValue(mTextViewString)];

        if(dataArray.length != 0) {
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(dataArray.length -1);
            // Min and max are set first because NumberPicker rejects a displayed-values array
            // shorter than the max minus min plus 1 range.
            numberPicker.setDisplayedValues(dataArray);
            // Stops the wheel from scrolling past the last entry back to the first.
            numberPicker.setWrapSelectorWheel(false);
            numberPicker.setValue(getDefaultPickerValue(defaultPickValue));
        }


        return view;
    }

    /**
     * Uses a linear scan that returns the last matching index, or 0 when nothing matches. For
     * example, with {"A","B","A"} and "A", it returns 2.
     */
    public int getDefaultPickerValue(String str) {
        int index = 0;
        for(int i=0; i < dataArray.length; i++) {

                if (str.equals(dataArray[i]))
                    index = i;

        }
        return index;
    }

    /**
     * Sets the flag when any fragment tagged "classFragment" is in the activity's support fragment
     * manager, whichever fragment opened this dialog.
     */
    private void checkForClassificationPicker(){
        androidx.fragment.app.Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("classFragment");
        if(fragment != null)
            isClassificationFragment = true;
        else
            isClassificationFragment = false;

    }

    /**
     * Called after the choice is stored in pickerValue and pickerIndex, so an implementation can
     * read both statics.
     */
    public interface DialogOkButtonInterface {
         void okClick();
    }

}
