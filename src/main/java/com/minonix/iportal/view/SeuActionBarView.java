/*
 * Shows a title bar with left, center and right slots, each holding an image, a text or both, and
 * clicks go to listeners supplied from outside. An ActionBarBuilder collects the options and init
 * copies them onto the child views once. The update methods change text afterwards. Only the
 * (Context, AttributeSet) constructor inflates R.layout.actionbar_base and looks up the child
 * views, so init and the update methods depend on the view having been built that way, as when
 * inflated from XML.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

/*
 * 帮助文档：自定义ActionBar包括左中右三个布局
 * 左右可以选择一个imageview或一个textview
 * 中可以选择两个视图都有或者单独选择，都有的情况下图片不可动态改变，只可改变文字内容
 * 此ActionBar仅仅用于显示功能，功能设置以外部传入的listener为准
 * 布局文件为 R.layout.actionbar_base
 * 如需修改布局、id、显示效果请修改相应文件
 * 示例如下：
 * ActionBarBuilder builder = new ActionBarBuilder(this).actionBarBackgroundOptions(R.color.main_tab_background)
                .leftViewOptions(R.drawable.back_actionbar, R.drawable.back_actionbar_selector,returnlis)
                .centerViewOptions(R.drawable.person_center_actionbar,null)
                .centerTextViewOptions("标题", Color.WHITE)
                .rightTextViewOptions("取消", Color.WHITE)
                .rightImageViewOptions(R.drawable.save_actionbar);
        view.init(builder);
 */
@SuppressLint("NewApi")
@SuppressWarnings("unused")
public class SeuActionBarView extends RelativeLayout {

    private View view;
    private LinearLayout leftll;
    private LinearLayout centerll;
    private LinearLayout rightll;

    private ImageView leftImageView;
    private TextView leftTextView;
    private TextView centerTextView;
    private GifMovieView centerImageView;
    private TextView rightTextView;
    private ImageView rightImageView;

    public SeuActionBarView(Context context) {
        super(context);
    }

    public SeuActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public SeuActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true the inflater returns the parent, so view is this layout
        // itself and the background set in init lands on this view.
        view = inflater.inflate(R.layout.actionbar_base, this, true);
        leftll = (LinearLayout) view.findViewById(R.id.left_actionbar_base);
        centerll = (LinearLayout) view.findViewById(R.id.center_actionbar_base);
        rightll = (LinearLayout) view.findViewById(R.id.right_actionbar_base);
        leftImageView = (ImageView) view.findViewById(R.id.leftFun_actionbar_base);
        leftTextView = (TextView) view.findViewById(R.id.left_actionbar_text_base);
        centerTextView = (TextView) view.findViewById(R.id.title_actionbar_base);
        centerImageView = (GifMovieView) view.findViewById(R.id.title_actionbar_icon_base);
        rightTextView = (TextView) view.findViewById(R.id.right_actionbar_text_base);
        rightImageView = (ImageView) view.findViewById(R.id.right_actionbar_icon_base);
    }

    /**
     * Reads the builder's private fields directly, which the nested class allows. A zero resource
     * id or colour means keep the layout's default. A slot whose show flag is false becomes
     * INVISIBLE rather than GONE, so it still takes up space and the other slots keep their
     * positions.
     */
    public void init(ActionBarBuilder builder) {
        if (builder.backgroundResId != 0)
            this.view.setBackgroundResource(builder.backgroundResId);
        if (builder.showLeft) {
            // Only a non-zero id switches the left slot to image mode; with id 0 the visibility
            // set in the layout file stays as it is.
            if (builder.leftViewResId != 0) {
                leftImageView.setImageResource(builder.leftViewResId);
                leftTextView.setVisibility(View.GONE);
                leftImageView.setVisibility(View.VISIBLE);
            }
            if (builder.leftBackGroundResId != 0)
                leftll.setBackgroundResource(builder.leftBackGroundResId);
            if (builder.leftListener != null)
                leftll.setOnClickListener(builder.leftListener);
            // This runs after the image branch, so text wins when both are set. With leftViewResId
            // 5 and leftText "Back", the image is set first and then hidden, and "Back" is shown.
            if (builder.leftText != null && !builder.leftText.equals("")) {
                leftTextView.setText(builder.leftText);
                leftTextView.setVisibility(View.VISIBLE);
                leftImageView.setVisibility(View.GONE);
            }
        } else {
            leftll.setVisibility(View.INVISIBLE);
        }
        if (builder.showCenter) {
            if (builder.centerBackGroundResId != 0)
                centerll.setBackgroundResource(builder.centerBackGroundResId);
            if (builder.centerListener != null)
                centerll.setOnClickListener(builder.centerListener);
            // showCenterText is true only if centerTextViewOptions ran after centerViewOptions,
            // because the builder ignores text options until showCenter is set.
            if (builder.showCenterText) {
                if (!TextUtils.isEmpty(builder.centerText))
                    centerTextView.setText(builder.centerText);
                // Colour 0 is treated as unset, so a fully transparent colour cannot be applied
                // through the builder.
                if (builder.centerTextColor != 0)
                    centerTextView.setTextColor(builder.centerTextColor);
            } else {
                // GONE removes the title text from the slot's layout entirely, leaving the room to
                // the center image.
                centerTextView.setVisibility(GONE);
            }
            if (builder.showCenterImage) {
                if (builder.centerImageViewResId != 0)
                    centerImageView.setMovieResource(builder.centerImageViewResId);
            } else
                centerImageView.setVisibility(GONE);
        } else
            centerll.setVisibility(View.INVISIBLE);
        if (builder.showRight) {
            if (builder.rightBackGroundResId != 0)
                rightll.setBackgroundResource(builder.rightBackGroundResId);
            if (builder.rightListener != null)
                rightll.setOnClickListener(builder.rightListener);
            // Text and image are independent here: with both flags true, both views keep their
            // layout visibility and show side by side.
            if (builder.showRightText) {
                if (!TextUtils.isEmpty(builder.rightText))
                    rightTextView.setText(builder.rightText);
                if (builder.rightTextColor != 0)
                    rightTextView.setTextColor(builder.rightTextColor);
            } else
                rightTextView.setVisibility(GONE);
            if (builder.showRightImage) {
                if (builder.rightImageViewResId != 0)
                    rightImageView.setImageResource(builder.rightImageViewResId);
            } else
                rightImageView.setVisibility(GONE);
        } else
            rightll.setVisibility(View.INVISIBLE);
    }

    /**
     * Works regardless of the builder flags, so it can bring the right text back even after init
     * hid it. A false argument hides it and leaves the old text in place.
     */
    public void updateRightTextView(boolean showRightTextView, String text) {
        if (showRightTextView) {
            rightTextView.setText(text);
            rightTextView.setVisibility(VISIBLE);
        } else
            rightTextView.setVisibility(GONE);
    }
    /**
     * Changes only the text; if init hid the center text or its slot, the new title stays hidden.
     */
    public void updateCenterTextView(String text) {
        centerTextView.setText(text);
    }

    /**
     * Collects options through chained calls and is passed to init. The text and image options for
     * the center and right slots take effect only after centerViewOptions or rightViewOptions has
     * set that slot's show flag.
     */
    public static class ActionBarBuilder {

        private Context context;
        private int backgroundResId;
        private boolean showLeft = false;
        private boolean showCenter = false;
        private boolean showCenterText = false;
        private boolean showCenterImage = false;
        private boolean showRight = false;
        private boolean showRightText = false;
        private boolean showRightImage = false;
        private int leftViewResId;
        private int leftBackGroundResId;
        private OnClickListener leftListener;
        private String leftText;
        private int centerTextColor;
        private int centerBackGroundResId;
        private OnClickListener centerListener;
        private String centerText;
        private int centerImageViewResId;
        private int rightBackGroundResId;
        private OnClickListener rightListener;
        private String rightText;
        private int rightImageViewResId;
        private int rightTextColor;

        public ActionBarBuilder(Context context) {
            // Keeps the application context of the given context rather than the context itself.
            this.context = context.getApplicationContext();
        }

        /**
         * Returns 0 when no background has been chosen, which init reads as keep the default.
         */
        public int getActionBarBackground() {
            return this.backgroundResId;
        }

        public ActionBarBuilder actionBarBackgroundOptions(int backgroundResId) {
            this.backgroundResId = backgroundResId;
            return this;
        }

        /**
         * Image variant for the left slot; together with LeftViewOptions below, whichever runs
         * last sets the listener and background, while an earlier image id or text is not cleared.
         */
        public ActionBarBuilder leftViewOptions(int leftViewResId, int leftBackGroundResId, OnClickListener leftListener) {
            this.leftViewResId = leftViewResId;
            this.leftBackGroundResId = leftBackGroundResId;
            this.leftListener = leftListener;
            this.showLeft = true;
            return this;
        }
        /**
         * Text variant for the left slot; a null or empty text leaves the left slot in whatever
         * mode the image id or the layout gives it.
         */
        public ActionBarBuilder LeftViewOptions(String text, int leftBackGroundResId, OnClickListener leftListener) {
            this.leftText = text;
            this.leftListener = leftListener;
            this.leftBackGroundResId = leftBackGroundResId;
            this.showLeft = true;
            return this;
        }

        public ActionBarBuilder centerViewOptions(int centerBackGroundResId, OnClickListener centerListener) {
            this.centerBackGroundResId = centerBackGroundResId;
            this.centerListener = centerListener;
            this.showCenter = true;
            return this;
        }

        /**
         * If centerViewOptions has not run yet, the call is dropped without any notice and the
         * title text stays hidden.
         */
        public ActionBarBuilder centerTextViewOptions(String centerText, int centerTextColor) {
            if (this.showCenter) {
                this.centerText = centerText;
                this.centerTextColor = centerTextColor;
                this.showCenterText = true;
            }
            return this;
        }

        public ActionBarBuilder centerImageViewOptions(int centerImageViewResId) {
            if (this.showCenter) {
                this.centerImageViewResId = centerImageViewResId;
                showCenterImage = true;
            }
            return this;
        }

        public ActionBarBuilder rightViewOptions(int rightBackGroundResId, OnClickListener rightListener) {
            this.rightBackGroundResId = rightBackGroundResId;
            this.rightListener = rightListener;
            this.showRight = true;
            return this;
        }

        public ActionBarBuilder rightTextViewOptions(String rightText, int rightTextColor) {
            if (this.showRight) {
                this.rightText = rightText;
                this.rightTextColor = rightTextColor;
                this.showRightText = true;
            }
            return this;
        }

        /**
         * As with the other right-slot options, this does nothing unless rightViewOptions has
         * already set showRight.
         */
        public ActionBarBuilder rightImageViewOptions(int rightImageViewResId) {
            if (this.showRight) {
                this.rightImageViewResId = rightImageViewResId;
                this.showRightImage = true;
            }
            return this;
        }

        /**
         * Sets showLeft, showCenter and showRightImage but leaves showRight unchanged, so the
         * right slot still shows only if rightViewOptions has been called.
         */
        public ActionBarBuilder createDefaultBuilder() {
            this.showLeft = true;
            this.showCenter = true;
            this.showRightImage = true;
            return this;
        }
    }
}
