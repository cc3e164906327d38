/*
 * A dialog with no window title bar whose content is a shared frame holding a title text and a
 * root container, into which onCreate inflates either the default body layout or a caller-given
 * one. The title comes from a literal string when the string constructor was used, and otherwise
 * from a string resource id. The body setters look views up by id, so they work only after
 * onCreate has set the content and only if the inflated body holds those ids. setSunsetContent
 * fills a templated message whose FAQ part is a link that opens SunsetActivity and closes the
 * dialog unless setExpiredStatus(true) was called first.
 */
package com.galdador.aop.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.aop.R;

public class AcerStyleDialog extends Dialog {
    private static final String TAG = "AcerStyleDialog";
    /**
     * Codes a caller may pass in place of a body layout id; onCreate treats 1, 2 and 0 alike and
     * inflates the default body for each.
     */
    public static final int RIMIND_BUTTON = 1;
    public static final int NO_BUTTON = 2;
    public static final int SELECTABLE_BUTTON = 0;

    private Context mContext;
    private int mTitleId = 0;
    /**
     * When non-null this wins over mTitleId in onCreate.
     */
    private String mTitle = null;
    private int mBodyLayoutResID = 0;
    private boolean mIsExpired = false;

    public AcerStyleDialog(final Context context, final int dialogTitleId,
            final int dialogBodyLayoutResID) {
        super(context);
        mContext = context;
        // Window features must be requested before any content is added, so this runs here, ahead
        // of the setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitleId = dialogTitleId;
        mBodyLayoutResID = dialogBodyLayoutResID;
    }

    public AcerStyleDialog(final Context context, final String dialogTitle,
            final int dialogBodyLayoutResID) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // mTitleId stays 0; onCreate uses this string because it is non-null.
        mTitle = dialogTitle;
        mBodyLayoutResID = dialogBodyLayoutResID;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set title
        setContentView(R.layout.acer_style_dialog);
        // Touching outside does not close the dialog, but it stays cancelable, so the back key
        // still can.
        setCanceledOnTouchOutside(false);
        TextView title = (TextView) findViewById(R.id.dialog_title);

        if (mTitle == null) {
            title.setText(mTitleId);
        } else {
            title.setText(mTitle);
        }
        // set body
        LinearLayout root = (LinearLayout) findViewById(R.id.dialog_root);
        View v;
        // For example, a body id of 2 gives the default body, and any other non-zero value is
        // inflated as a layout resource.
        if (mBodyLayoutResID == 0 || mBodyLayoutResID == RIMIND_BUTTON
                || mBodyLayoutResID == NO_BUTTON) {
            // use style dialog body if mBodyLayoutResId is 0 (default value) or a button type
            v = getLayoutInflater().inflate(R.layout.acer_style_dialog_body,
                    null);
        } else {

            // Inflated with no parent, so the layout's own root parameters are dropped and addView
            // gives it LinearLayout defaults.
            v = getLayoutInflater().inflate(mBodyLayoutResID, null);
        }
        root.addView(v);
    }

    public void setDialogTitleIcon(final int drawableId) {
        // set icon to the title
        TextView title = (TextView) findViewById(R.id.dialog_title);
        Drawable icon = getContext().getResources().getDrawable(drawableId);
        // setCompoundDrawables draws using the drawable's current bounds, so without these
        // intrinsic bounds the icon would have no size.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        title.setCompoundDrawables(icon, null, null, null);
    }
    /**
     * Needs a body that contains dialog_body_content, such as the default body; otherwise
     * findViewById returns null.
     */
    public void setText(int valueId) {
        TextView diglogBodyContent = (TextView) findViewById(R.id.dialog_body_content);

        diglogBodyContent.setText(valueId);
    }

    public void setText(String strValue) {
        TextView diglogBodyContent = (TextView) findViewById(R.id.dialog_body_content);

        diglogBodyContent.setText(strValue);
    }
    /**
     * Same as setText, but for the dialog_body_content_minor view.
     */
    public void setMinorText(int valueId) {
        TextView diglogBodyContent = (TextView) findViewById(R.id.dialog_body_content_minor);

        diglogBodyContent.setText(valueId);
    }

    public void setMinorText(String strValue) {
        TextView diglogBodyContent = (TextView) findViewById(R.id.dialog_body_content_minor);

        diglogBodyContent.setText(strValue);
    }

    public void setExpiredStatus(boolean isExpired) {
        // Read only when the FAQ link is clicked.
        mIsExpired = isExpired;
    }

    public void setSunsetContent(String gallerName, String sunsetDay) {
        TextView diglogBodyContent = (TextView) findViewById(R.id.dialog_body_content_minor);
        // The template must hold %appname%, %date% and %FAQ%; both replace calls change every
        // occurrence.
        String dialogContent = getContext().getString(R.string.sunset_dialog_content).replace(
                "%appname%", gallerName);
        dialogContent = dialogContent.replace("%date%", sunsetDay);
        // Taken after the earlier replacements so the index is counted in the final text; a
        // template without %FAQ% gives -1, and setSpan then throws.
        int startPoint = dialogContent.indexOf("%FAQ%");

        dialogContent = dialogContent.replace("%FAQ%",
                getContext().getString(R.string.sunset_dialog_content_faq));

        // The span starts where the first %FAQ% placeholder stood and runs for the length of the
        // FAQ string. For example, "See %FAQ%" with a FAQ string of "FAQ" gives 4..7.
        int endPoint = startPoint + getContext().getString(R.string.sunset_dialog_content_faq).length();

        SpannableString ss = new SpannableString(dialogContent);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(getContext(), SunsetActivity.class);
                getContext().startActivity(intent);
                // When expired, the dialog stays open behind the new activity.
                if (!mIsExpired) {
                    AcerStyleDialog.this.dismiss();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the default link styling from ClickableSpan.
                super.updateDrawState(ds);
            }
        };
        ss.setSpan(clickableSpan, startPoint, endPoint, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        diglogBodyContent.setText(ss);
        // Without LinkMovementMethod the span is drawn but its onClick never fires.
        diglogBodyContent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setDialogTitleId(int dialogTitleId) {
        // Updates the stored id as well as the visible title.
        mTitleId = dialogTitleId;
        TextView title = (TextView) findViewById(R.id.dialog_title);
        title.setText(mTitleId);
    }
    @Override
    protected void onStop() {
        // Only logs here.
        Log.d(TAG, "onStop - AcerStyleDialog");
    }
}
