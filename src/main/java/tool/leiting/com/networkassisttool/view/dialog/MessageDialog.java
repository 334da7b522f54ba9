/*
 * Shows a two-button prompt on top of CommonDialogFragment. The setters only store texts and
 * flags. show() builds a new fragment each time, inflates the prompt layout and fills in the
 * title, message and button labels from the stored values once the fragment creates its view. A
 * click on either button goes to OnDialogButtonListener, and the dialog closes unless the listener
 * returns true.
 */
package tool.leiting.com.networkassisttool.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tool.leiting.com.networkassisttool.R;

/**
 * 普通提示弹窗
 * 
 */
public class MessageDialog {

	/**
	 * The context must be an Activity, because show() casts it to one.
	 */
	public MessageDialog(Context context) {
		super();
		this.context = context;
	}

	private OnDialogButtonListener clickListener;

	/**
	 * Replaced on every show(), so dismiss() acts only on the most recent fragment.
	 */
	private CommonDialogFragment dialog;

	private TextView contentView;
	private TextView titleView;
	private Button leftButton;
	private Button rightButton;

	private String title;
	private String content;
	private String leftText;
	private String rightText;
	/**
	 * Defaults to false, so the prompt cannot be cancelled unless setCancelable(true) is called.
	 */
	private boolean cancelable;

	private Context context;



	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setLeftText(String leftText) {
		this.leftText = leftText;
	}

	public void setRightText(String rightText) {
		this.rightText = rightText;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void show(){
		// Mode 1 gives 85% of the width in portrait and 50% in landscape, with the height wrapped
		// in both.
		dialog = CommonDialogFragment.newInstance((Activity) context, 1);
		dialog.setCancelable(cancelable);
		View dialogFrame = View.inflate(context, R.layout.layout_custom_dialog, null);
		dialog.setContentView(dialogFrame);
		// The stored strings are read only when the fragment creates its view, so setters called
		// after that do not change a prompt already on screen.
		dialog.setCreatedListener(new CommonDialogFragment.OnContentCreatedListener() {
			@Override
			public void onCreated(View view, int mode) {
				titleView = view.findViewById(R.id.tv_title);
				contentView = view.findViewById(R.id.tv_content);
				leftButton = view.findViewById(R.id.bt_left);
				rightButton = view.findViewById(R.id.bt_right);
				titleView.setText(title);
				contentView.setText(content);
				leftButton.setText(leftText);
				rightButton.setText(rightText);

				leftButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Closes when there is no listener or when the listener returns false. A
						// return of true keeps the prompt open.
						if (clickListener == null || !clickListener.onLeftClick()){
							dismiss();
						}
					}
				});

				rightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (clickListener == null || !clickListener.onRightClick()){
							dismiss();
						}
					}
				});
			}
		});
		dialog.showIn((Activity) context);
	}

	public void dismiss(){
		// Does nothing before the first show().
		if (dialog != null){
			dialog.dismiss();
		}
	}

	public void setClickListener(OnDialogButtonListener clickListener) {
		this.clickListener = clickListener;
	}

	public interface OnDialogButtonListener{
		/**
		 * 点击左侧按钮事件
		 * @return 如果返回true对话框不会自动关闭
		 */
		boolean onLeftClick();

		/**
		 * 点击右侧按钮事件
		 * @return 如果返回true对话框不会自动关闭
		 */
		boolean onRightClick();
	}
	
}
