package com.galdador.aop.ui;

import android.content.Context;
import android.widget.CheckBox;

/** A QuestionDialog with a check box under the message (e.g. "don't ask again"). */
public class CheckBoxDialog extends QuestionDialog {
    private final CheckBox mCheckBox;

    public CheckBoxDialog(Context context) {
        super(context);
        mCheckBox = new CheckBox(context);
        setView(mCheckBox);
    }

    public void setCheckBoxTextRes(int res) {
        mCheckBox.setText(res);
    }

    public boolean isCheckBoxChecked() {
        return mCheckBox.isChecked();
    }
}
