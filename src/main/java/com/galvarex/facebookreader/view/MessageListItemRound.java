/*
 * Draws a message row as a bubble whose look is fixed at construction by a ViewType. The type
 * first picks which layout file is inflated (left or right, simple or extended). It then picks the
 * background shape, margins and padding: rounded at the top, bottom or both ends, or plain white
 * for a middle piece. After that, callers fill the row through MessageListItemInt. The setters
 * touch only child views, and two of them check their view for null first.
 */
package com.galvarex.facebookreader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvarex.facebookreader.AppSingleton;
import com.galvarex.facebookreader.R;

/**
 * Custom layout that contain ImageView and TextView.
 * 
 */
public class MessageListItemRound extends LinearLayout  implements MessageListItemInt {

	private TextView bodyTextView;
	private ImageView profileImage;
    private ImageView attachmentImage;
    private TextView createdTimeTextView;
    private TextView timeTopTextView;
    private String msgId = null;
    private View msgItemTimeTop;

    /**
     * Set from the constructor argument before inflation. initLayout and initParams both branch on
     * it, so changing it later does not restyle the row.
     */
    public ViewType type;

    /**
     * Bubble container taken from the inflated layout. initParams styles it, so every inflated
     * layout must contain an R.id.mainLayout view.
     */
    public RelativeLayout mainLayout;
    boolean left = true;
    boolean advanced = false;
    /**
     * marginPx holds the same 5dp value as dp5 and is used for the outer margins.
     */
    private int marginPx;
    /**
     * dp5 and dp7 hold 5dp and 7dp converted to pixels through AppSingleton.
     */
    private int dp5;
    private int dp7;

    /**
     * Side (LEFT or RIGHT) and style (SIMPLE or EXT) choose the layout file, and position (TOP,
     * BOT, FULL or MID) chooses the bubble shape. For example, EXT_RIGHT_TOP inflates
     * message_list_item_round_ext_right with a top-rounded background.
     */
    public enum ViewType {SIMPLE_LEFT_TOP, SIMPLE_LEFT_BOT, SIMPLE_LEFT_FULL, SIMPLE_LEFT_MID,
        SIMPLE_RIGHT_TOP, SIMPLE_RIGHT_BOT, SIMPLE_RIGHT_FULL, SIMPLE_RIGHT_MID,
        EXT_LEFT_TOP, EXT_LEFT_BOT, EXT_LEFT_FULL, EXT_LEFT_MID,
        EXT_RIGHT_TOP, EXT_RIGHT_BOT, EXT_RIGHT_FULL, EXT_RIGHT_MID,};

    private RelativeLayout.LayoutParams  bodyLParamsLeft;
    private RelativeLayout.LayoutParams  bodyLParamsRight;

    private RelativeLayout.LayoutParams  createdTimeTextViewLParamsLeft;
    private RelativeLayout.LayoutParams  createdTimeTextViewLParamsRight;

    private RelativeLayout.LayoutParams  profileImageLParamsLeft;
    private RelativeLayout.LayoutParams  profileImageLParamsRight;

    public MessageListItemRound(Context context, ViewType type) {
        this(context, null, type);
    }

    public MessageListItemRound(Context context, AttributeSet attrs, ViewType type) {
        super(context, attrs);

        // type must be assigned before initLayout, which reads it to choose the layout.
        this.type = type;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MessageListItem, 0, 0);
        // The text attribute gives the initial body text. It is null when
        // attrs is null.
        String text = a.getString(R.styleable.MessageListItem_text);
        a.recycle();

        this.setOrientation(VERTICAL);
        // Inflation comes before every findViewById below, since they search the inflated
        // children.
        initLayout(context);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        bodyTextView = (TextView) findViewById(R.id.msgItemBody);
        bodyTextView.setText(text);
        profileImage = (ImageView) findViewById(R.id.msgItemImage);
        createdTimeTextView = (TextView) findViewById(R.id.msgItemCreatedTime);
        createdTimeTextView.setText("22:15");
        timeTopTextView = (TextView) findViewById(R.id.msgItemTimeTopText);
        msgItemTimeTop = findViewById(R.id.msgItemTimeTop);
        attachmentImage = (ImageView) findViewById(R.id.attachmentImage);
        // These pixel values are computed before initParams, which reads them; if it ran earlier
        // they would still be 0.
        marginPx = getPxFromDp(5);
        dp5 = getPxFromDp(5);
        dp7 = getPxFromDp(7);
        initParams();

    }



    private void initLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each branch matches the four positions of one side-and-style pair. All sixteen values
        // are covered, so the final else runs only for a null type.
        if(ViewType.EXT_LEFT_BOT.equals(type) || ViewType.EXT_LEFT_TOP.equals(type) || ViewType.EXT_LEFT_FULL.equals(type) || ViewType.EXT_LEFT_MID.equals(type)) {
            inflater.inflate(R.layout.message_list_item_round_ext, this, true);
        }
        else if(ViewType.EXT_RIGHT_BOT.equals(type) || ViewType.EXT_RIGHT_FULL.equals(type) || ViewType.EXT_RIGHT_TOP.equals(type) || ViewType.EXT_RIGHT_MID.equals(type)) {
            inflater.inflate(R.layout.message_list_item_round_ext_right, this, true);
        }
        else if(ViewType.SIMPLE_RIGHT_BOT.equals(type) || ViewType.SIMPLE_RIGHT_FULL.equals(type) || ViewType.SIMPLE_RIGHT_TOP.equals(type) || ViewType.SIMPLE_RIGHT_MID.equals(type)) {
            inflater.inflate(R.layout.message_list_item_round_right, this, true);
        }
        else if(ViewType.SIMPLE_LEFT_BOT.equals(type) || ViewType.SIMPLE_LEFT_TOP.equals(type) || ViewType.SIMPLE_LEFT_FULL.equals(type) || ViewType.SIMPLE_LEFT_MID.equals(type)) {
            inflater.inflate(R.layout.message_list_item_round, this, true);
        }
        else {
            inflater.inflate(R.layout.message_list_item_round, this, true);
        }
    }

    private void initParams() {

        // Unqualified LayoutParams here means LinearLayout.LayoutParams, so the cast holds only
        // while mainLayout's parent is a LinearLayout such as this view. Margins are changed on
        // the existing params object; this runs in the constructor, before the first layout pass
        // reads them.
        LayoutParams lParams = (LayoutParams) mainLayout.getLayoutParams();
        // A null type matches no branch and keeps the layout file's own background, margins and
        // padding.
        if(ViewType.SIMPLE_LEFT_BOT.equals(type) || ViewType.EXT_LEFT_BOT.equals(type) ||
                ViewType.SIMPLE_RIGHT_BOT.equals(type) || ViewType.EXT_RIGHT_BOT.equals(type)) {
            // Bottom piece: zero top margin and padding, 5dp margins on the other sides and 12dp
            // bottom padding.
            mainLayout.setBackgroundResource(R.drawable.rounded_shape_bottom);
            lParams.setMargins(marginPx, 0, marginPx, marginPx);
            mainLayout.setPadding(dp5, 0, dp5, getPxFromDp(12));

        } else if(ViewType.SIMPLE_LEFT_TOP.equals(type) || ViewType.EXT_LEFT_TOP.equals(type) ||
                ViewType.SIMPLE_RIGHT_TOP.equals(type) || ViewType.EXT_RIGHT_TOP.equals(type)) {
            mainLayout.setBackgroundResource(R.drawable.rounded_shape_top);
            // Top piece mirrors the bottom one, with margins and 5dp padding everywhere except the
            // bottom.
            lParams.setMargins(marginPx, marginPx, marginPx, 0);
            mainLayout.setPadding(dp5, dp5, dp5, 0);
        } else if(ViewType.SIMPLE_LEFT_FULL.equals(type) || ViewType.EXT_LEFT_FULL.equals(type) ||
                ViewType.SIMPLE_RIGHT_FULL.equals(type) || ViewType.EXT_RIGHT_FULL.equals(type)) {
            mainLayout.setBackgroundResource(R.drawable.rounded_shape);
            // Full bubble: 5dp margin on all sides and 5dp padding, except 10dp padding at the
            // bottom.
            lParams.setMargins(marginPx, marginPx, marginPx, marginPx);
            mainLayout.setPadding(dp5, dp5, dp5, getPxFromDp(10));

        } else if(ViewType.SIMPLE_LEFT_MID.equals(type) || ViewType.EXT_LEFT_MID.equals(type) ||
                ViewType.SIMPLE_RIGHT_MID.equals(type) || ViewType.EXT_RIGHT_MID.equals(type)) {
            // Resource 0 clears the drawable before plain white is set, and the middle piece has
            // no vertical margin or padding. showUsername(null) leaves the row unchanged in this
            // class.
            mainLayout.setBackgroundResource(0);
            mainLayout.setBackgroundColor(Color.WHITE);
            lParams.setMargins(marginPx, 0, marginPx, 0);
            mainLayout.setPadding(dp5, 0, dp5, 0);
            showUsername(null);
        }
    }



    public void setText(String txt) {
        // "".equalsIgnoreCase(txt) gives the same result as an empty check, so null or "" hides
        // the body while " " stays visible.
        bodyTextView.setVisibility(txt == null || "".equalsIgnoreCase(txt) ? View.GONE: View.VISIBLE);
        bodyTextView.setText(txt);
    }

    @Override
    public void setText(Spannable content) {
        bodyTextView.setVisibility(content == null  || content.length() == 0 ? View.GONE: View.VISIBLE);
        bodyTextView.setText(content);
    }

    @Override
    public void setCreatedTimeText(String text) {
        // Only null hides the time; "" keeps it visible and blank.
        createdTimeTextView.setVisibility(text == null ? View.GONE: View.VISIBLE);
        createdTimeTextView.setText(text);
    }

    @Override
    public void showImage(boolean show) {
        // INVISIBLE keeps the image's space in the layout.
        profileImage.setVisibility(show? View.VISIBLE: View.INVISIBLE);
    }


    public void setImageResource(int resId) {

        profileImage.setImageResource(resId);
    }

    public void setImageBitmap(Bitmap bm) {
        profileImage.setImageBitmap(bm);
    }


    public void setTopTimeText(String text) {
        // findViewById returns null when the inflated layout lacks the view, and the call then
        // does nothing. Otherwise null text hides the header container and any other text shows
        // it.
        if(msgItemTimeTop != null) {
            if(text == null) {
                msgItemTimeTop.setVisibility(GONE);
            } else {
                timeTopTextView.setText(text);
                msgItemTimeTop.setVisibility(VISIBLE);
            }
        }
    }

    public void showAttachmentImage(boolean show) {
        // Same null guard as setTopTimeText. true shows the bitmap from AppSingleton, and false
        // hides the view with GONE.
        if(attachmentImage != null) {
            if(show) {
                attachmentImage.setImageBitmap(AppSingleton.INSTANCE.getAttachmentBitmap());
                attachmentImage.setVisibility(VISIBLE);
            } else {
                attachmentImage.setVisibility(GONE);
            }
        }
    }

    @Override
    public void showAttachmentImage(Bitmap bitmap) {

        // A null bitmap hides the attachment view.
        if(bitmap != null) {
            attachmentImage.setImageBitmap(bitmap);
            attachmentImage.setVisibility(VISIBLE);
        } else {
            attachmentImage.setVisibility(GONE);
        }
    }

    @Override
    public void showUsername(String username) {

    }


    @Override
    public String getMessageId() {
        return msgId;
    }

    @Override
    public void setMessageId(String id) {
        msgId = id;
    }

    @Override
    public void setIsMock(boolean isMock, boolean isError) {
        // Error wins over mock: both true gives red, mock alone gives gray and neither gives
        // black.
        if(isError) {
            bodyTextView.setTextColor(Color.RED);
        } else {
            if(isMock) {
                bodyTextView.setTextColor(Color.GRAY);
            } else {
                bodyTextView.setTextColor(Color.BLACK);
            }

        }
    }

    public boolean isLeft() {
        return left;
    }

    private int getPxFromDp(int dp) {
        // Delegates to AppSingleton's converter and supplies every margin and padding used in
        // initParams.
        return AppSingleton.INSTANCE.getPxFromDp(dp);
    }


}
