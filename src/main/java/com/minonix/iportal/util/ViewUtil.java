/*
 * Rebuilds a RadioGroup as a segmented header: one equal-width button per category, one-pixel
 * dividers between them, edge-specific backgrounds, and the first button checked.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.minonix.iportal.R;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.ui.common.UICommonUtil;

import java.util.List;

public class ViewUtil {

    /**
     * 为每个分类在headGroup中添加一个单选按钮，按钮之间插入分隔线
     * */
    public static void addRadioButton(RadioGroup headGroup, List<AppCategory> result) {
        // Clearing first makes repeated calls replace the buttons instead of appending to them.
        headGroup.removeAllViews();
        Context context = headGroup.getContext();
        for (int i = 0; i < result.size(); i++) {
            AppCategory category = result.get(i);
            // Dividers go only between buttons, so 3 categories give 5 children: button, divider,
            // button, divider, button.
            if (i != 0) {
                //插入分隔线
                View view = new View(context);
                view.setBackgroundColor(context.getResources().getColor(R.color.msg_header_spec));
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(params);
                headGroup.addView(view);
            }
            RadioButton tempButton = new RadioButton(context);
            // With a single category only this branch runs, so it gets the left background, never
            // the right.
            if (i == 0) {
                tempButton.setChecked(true);
                tempButton.setBackgroundResource(R.drawable.app_header_bg_left);
            } else if (i == (result.size() -1)) {
                tempButton.setBackgroundResource(R.drawable.app_header_bg_right);
            } else {
                tempButton.setBackgroundResource(R.drawable.app_header_bg_middle);
            }
            int paddingTop = UICommonUtil.dp2px(context, 6);
            tempButton.setPadding(0, paddingTop, 0, paddingTop);
            tempButton.setText(category.getName());
            tempButton.setTextColor(context.getResources().getColor(R.color.white_bg));
            tempButton.setTextSize(15);
            tempButton.setGravity(Gravity.CENTER);
            // Hides the radio indicator so only the text and background show.
            tempButton.setButtonDrawable(new ColorDrawable(android.R.color.transparent));

            // Zero width with weight 1 splits the row equally among the buttons, while dividers
            // keep their fixed 1px width.
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            tempButton.setLayoutParams(layoutParams);
            // Ids equal list indexes, so a checked id maps straight back to result.get(id).
            tempButton.setId(i);
            headGroup.addView(tempButton);
        }
    }
}
