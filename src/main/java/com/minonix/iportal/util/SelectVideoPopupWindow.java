package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.minonix.iportal.R;

public class SelectVideoPopupWindow extends PopupWindow{
    private View view;
    private Button give_up,unselect,msg;
    @SuppressLint("InflateParams")
    public SelectVideoPopupWindow(final Activity context,View.OnClickListener itemClickListener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.activity_video_msg_pop, null);
        give_up = (Button) view.findViewById(R.id.give_up);
        unselect = (Button) view.findViewById(R.id.unselect);
        unselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        give_up.setOnClickListener(itemClickListener);
        this.setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                //点击弹出布局上方的区域时关闭popwindow
                int height = view.findViewById(R.id.pop_layout).getTop();
                int y =(int) event.getY();
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(y<height){
                        dismiss();
                    }
                }
                return true;
            }
        });

    }
}
