/*
 * A borderless question dialog with a title, a message and two or three buttons, chosen in the
 * constructor. The three-button layout adds a middle button; the two-button layout adds a figure
 * view instead. Each button's own listener calls the caller's listener, if one is set, and then
 * always dismisses the dialog, so callers never need to dismiss it. Views are found in the
 * constructor, so every setter works as soon as the dialog exists.
 */
package com.galdador.remotefiles.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.remotefiles.R;

public class ExtraQuestionDialog extends Dialog {

	protected Context mContext = null;
	protected TextView mTitle = null;
	protected TextView mMessage = null;
	protected boolean mIsThreeBtnDialog = true;
	protected Button mButtonRight = null;
	protected Button mButtonLeft = null;
	protected Button mButtonMiddle = null;
	protected View.OnClickListener mLeftBtnClickListener = null;
	protected View.OnClickListener mMiddleBtnClickListener = null;
	protected View.OnClickListener mRightBtnClickListener = null;
    protected ImageView mDescriptionFigure = null;
	
    public ExtraQuestionDialog(Context context, boolean IsThreeBtnDialog) {
        super(context, R.style.dialog_noborder);
        mContext = context;
        mIsThreeBtnDialog = IsThreeBtnDialog;
        initial();
    }
       
    /**
     * Which fields get set depends on the mode. In two-button mode mButtonMiddle stays null, so
     * call setDialogMiddleBtnText only in three-button mode. In three-button mode
     * mDescriptionFigure stays null.
     */
    protected void initial()
    {      
    	if(mIsThreeBtnDialog){
    		setContentView(R.layout.dialog_question_threebtn);            
    		mTitle = (TextView) findViewById(R.id.dialog_text_title);
    		mMessage = (TextView) findViewById(R.id.dialog_text_message);
    		mButtonLeft = (Button) findViewById(R.id.dialog_button_ok);
    		mButtonLeft.setOnClickListener(mThisLeftBtnListener);
    		mButtonMiddle = (Button) findViewById(R.id.dialog_button_middle);
    		mButtonMiddle.setOnClickListener(mThisMiddleBtnListener);
    		mButtonRight = (Button) findViewById(R.id.dialog_button_cancel);
    		mButtonRight.setOnClickListener(mThisRightBtnListener);
    	}
    	else{
    		setContentView(R.layout.extra_dialog_question);            
    		mTitle = (TextView) findViewById(R.id.dialog_text_title);
    		mMessage = (TextView) findViewById(R.id.dialog_text_message);
    		mButtonLeft = (Button) findViewById(R.id.dialog_button_ok);
    		mButtonLeft.setOnClickListener(mThisLeftBtnListener);
    		mButtonRight = (Button) findViewById(R.id.dialog_button_cancel);
    		mButtonRight.setOnClickListener(mThisRightBtnListener);
            mDescriptionFigure = (ImageView) findViewById(R.id.dialog_description_figure);
    	}
    }

    /**
     * Sets the image and makes the figure visible together; it does nothing in three-button mode,
     * where there is no figure view.
     */
    public void setDescriptionFigure(int figureResId) {
    	if (mDescriptionFigure != null) {
		    mDescriptionFigure.setImageResource(figureResId);
		    mDescriptionFigure.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Caller listeners are read at click time, so they can be set or swapped after the dialog is
     * shown.
     */
    public void setLeftBtnClickListener(View.OnClickListener listener) {
    	mLeftBtnClickListener = listener;
    }

    public void setMiddleBtnClickListener(View.OnClickListener listener) {
    	mMiddleBtnClickListener = listener;
    }
    
    public void setRightBtnClickListener(View.OnClickListener listener) {
    	mRightBtnClickListener = listener;
    }
    
    /**
     * Loads the string resource; a null text becomes "" so the title is cleared, not left
     * unchanged.
     */
    public void setDialogTitle(int resId)
    {
    	CharSequence displayText = mContext.getText(resId);
    	String displayStr="";
    	if(displayText!=null){
    		displayStr=displayText.toString();
    	}
    	mTitle.setText(displayStr);    	
    }

    public void setDialogMessage(int resId)
    {
    	CharSequence displayText = mContext.getText(resId);
    	String displayStr="";
    	if(displayText!=null){
    		displayStr=displayText.toString();
    	}
    	mMessage.setText(displayStr);
    }
    
    public void setDialogMessage(String str)
    {
    	String displayStr="";
    	if(str!=null){
    		displayStr=str;
    	}
    	mMessage.setText(displayStr);
    }
 
    public void setDialogLeftBtnText(int resId)
    {    	
    	// resId 0 picks the platform "OK" label; any other id is loaded from this context, with
    	// null text shown as "".
    	if(resId==0){
    		mButtonLeft.setText(android.R.string.ok);
    	}
    	else{
        	CharSequence displayText = mContext.getText(resId);
        	String displayStr="";
        	if(displayText!=null){
        		displayStr=displayText.toString();
        	}        
        	mButtonLeft.setText(displayStr);
    	}
    }

    public void setDialogMiddleBtnText(int resId)
    {    	
    	if(resId==0){
    		mButtonMiddle.setText(android.R.string.ok);
    	}
    	else{
        	CharSequence displayText = mContext.getText(resId);
        	String displayStr="";
        	if(displayText!=null){
        		displayStr=displayText.toString();
        	}        
    		mButtonMiddle.setText(displayStr);
    	}
    }

    public void setDialogRightBtnText(int resId)
    {   	
    	// resId 0 picks the platform "Cancel" label for the right button.
    	if(resId==0){
    		mButtonRight.setText(android.R.string.cancel);
    	}
    	else{
        	CharSequence displayText = mContext.getText(resId);
        	String displayStr="";
        	if(displayText!=null){
        		displayStr=displayText.toString();
        	}        
    		mButtonRight.setText(displayStr);
    	}
    }

    /**
     * The caller's listener runs before dismiss(), so it runs while the dialog is still showing.
     */
    protected View.OnClickListener mThisLeftBtnListener = new View.OnClickListener() {
 	   public void onClick(View v) {   			
 		    if (mLeftBtnClickListener != null) {
 			    mLeftBtnClickListener.onClick(v);
 		    }
 		    dismiss();	
 	   }
    };

    protected View.OnClickListener mThisMiddleBtnListener = new View.OnClickListener() {
 	   public void onClick(View v) {
          	if(mMiddleBtnClickListener != null){
          		mMiddleBtnClickListener.onClick(v);
          	}
            dismiss();
 	   }
    };  
    
    protected View.OnClickListener mThisRightBtnListener = new View.OnClickListener() {
 	   public void onClick(View v) {
          	if(mRightBtnClickListener != null){
          		mRightBtnClickListener.onClick(v);
          	}
        	dismiss();
 	   }
    };     
}
