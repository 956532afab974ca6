/*
 * Draws a first-run or post-update guide as a mask layer over the main activity. showGuide picks
 * the page. initGuideBackground loads the background, places a copy of the microphone button over
 * the real one, and wires the skip and pass-through touches. On the first page a bubble appears
 * above the mic and animates onto the key area; each tap on the button left where it lands sends
 * one preset phrase through RemoteVAF, and after four taps a final hint is shown. dismissGuide
 * hides the mask, and clean releases images and clears the cached position helpers, so the next
 * showGuide measures again.
 */
package com.iflytek.xiri.mobile.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.iflytek.vaf.mobie.MyLog;
import com.iflytek.vaf.mobie.RemoteVAF;
import com.iflytek.xiri.mobile.R;

/**
 * 关于手机端的引导层
 *
 */
public class Guider {
    /************************************* 引导页类型 ********************************************/
    public static final int GUIDETYPE_FIRST = 1;
    public static final int GUIDETYPE_UPDATE = 2;
    final private float r = 0.85F;  //半径缩小倍数
    private int statusBarHeight;    //状态栏高度
    private Context mContext;       //主activity的contex
    private View rootView;          //主activity的rootview，用于获取组件的坐标位置
    private int screenwidth;        //屏幕宽度
    private int screenheight;       //屏幕高度
    LinearLayout mainlayout;        //主布局
    RelativeLayout masklayout;      //引导页遮罩布局
    ImageView hint1,hint2;              //遮罩层引导文字
    ImageView guideskip;            //遮罩层"跳过"按钮
    ImageView bubble;               //气泡
    ImageView burst;                //破裂效果图
    Button bubble_btn;              //气泡按钮
    Button mic_btn;                 //主界面麦克风按钮
    Button maskmic_btn;             //遮罩层麦克风按钮

    private ViewHelper originbubble;          //储存对应组件的基本信息（大小、位置、中点坐标）
    private ViewHelper finalbubble;
    ViewHelper michelper;

    SoundPool soundpool;            //音效
    long lasttime;                  //控制速度

    Handler handler = new Handler();

    /******************************* 引导页1相关参数 ***************************************/
    private final String[] bubbletext = new String[]{"热门的电视剧","变形金刚","赵薇的电影", "动画片"}; //引导页发送内容
    private final int[] bubbleimage = new int[]{R.drawable.guide_bubble_1,R.drawable.guide_bubble_2,R.drawable.guide_bubble_3,R.drawable.guide_bubble_4};
    /**
     * Static, so all Guider instances share it. showGuide1 resets it to 0, and each accepted
     * bubble tap raises it until it reaches 4.
     */
    private static int bubblecount = 0;         //指针位置，这里是点击第四次后隐藏气泡

    //构造方法，传递引导页依赖类参数
    public Guider(Context context, View rootView, SoundPool soundpool, int screenwidth, int screenheight, int statusBarHeight) {
        mContext = context;
        this.rootView = rootView;
        this.soundpool = soundpool;
        this.screenwidth = screenwidth;
        this.screenheight = screenheight;
        this.statusBarHeight = statusBarHeight;
    }

    //内存优化读取图片
    private Bitmap readBitmap(int resId) {
        BitmapFactory.Options newopt = new BitmapFactory.Options();
        newopt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        newopt.inPurgeable = true;
        newopt.inInputShareable = true;
        // Decodes at one third of the width and height, about a ninth of the pixels, which keeps
        // the full-screen backgrounds small in memory.
        newopt.inSampleSize = 3;
        return  BitmapFactory.decodeResource(mContext.getResources(), resId, newopt);
    }

    /*******************************************************************************************************
     *                                    引导效果层核心实现
     ********************************************************************************************************/

    //初始化
    private void initGuideBackground(int guidetype) {
        //获取View组件
        mainlayout = (LinearLayout) rootView.findViewById(R.id.layout_main);
        // Both layouts come from the activity's root view, and the mask is made visible before its
        // background is set.
        masklayout = (RelativeLayout) rootView.findViewById(R.id.layout_mask);
        masklayout.setVisibility(View.VISIBLE);
        //初始化
        if(guidetype == GUIDETYPE_FIRST)
            masklayout.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(),readBitmap(R.drawable.guide_bg1)));
        else if(guidetype == GUIDETYPE_UPDATE)
            masklayout.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(),readBitmap(R.drawable.guide_bg2)));
        masklayout.setVisibility(View.VISIBLE);
        masklayout.setGravity(Gravity.LEFT);
        mainlayout.setFocusable(false);

        mic_btn = (Button) mainlayout.findViewById(R.id.btn_mic);
        maskmic_btn = (Button) masklayout.findViewById(R.id.btn_mic2);
        maskmic_btn.setBackgroundResource(R.drawable.mic_btn_selector);

        hint1 = (ImageView) masklayout.findViewById(R.id.guide_hint1);
        hint2 = (ImageView) masklayout.findViewById(R.id.guide_hint2);

        // michelper records the real mic's layout size and its on-screen position minus the status
        // bar. The mask copy gets those values so that it lies over the real button.
        michelper = new ViewHelper(mic_btn);
        //对指定元素复制，配置前端麦克位置
        setPosition(maskmic_btn, michelper.posX, michelper.posY, 0, 0, michelper.width, michelper.height);
        //实现触屏穿透
        maskmic_btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every event on the copy is passed to the real mic and then the guide is
                    // dismissed; returning false leaves the event unconsumed by the copy.
                    mic_btn.dispatchTouchEvent(event);
                    dismissGuide();
                    return false;
                }
        });

        guideskip = (ImageView) masklayout.findViewById(R.id.guide_skip);
        //配置跳过按钮点击监听器
        guideskip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissGuide();
            }
        });

        // Both hints start hidden, and each page makes its own hint visible.
        hint1.setVisibility(View.GONE);
        hint2.setVisibility(View.GONE);
    }

    /**
     * The first-run page: a bubble appears above the mic, animates onto the key area, and at the
     * end of the animation is replaced by a tappable button.
     */
    private void showGuide1() {
        initGuideBackground(GUIDETYPE_FIRST);
        bubble = (ImageView) masklayout.findViewById(R.id.bubble);
        bubble_btn = (Button) masklayout.findViewById(R.id.bubble_btn);

        MarginLayoutParams bubblemargin = new MarginLayoutParams(bubble.getLayoutParams());
        int offset = bubblemargin.height;
        // Centres the bubble horizontally on the mic and puts its bottom edge at the mic's top.
        // For example, a mic at x 400 with width 200 and a bubble of width 100 give left
        // 400+100-50 = 450.
        setPosition(bubble, michelper.posX + michelper.width / 2 - bubblemargin.width / 2, michelper.posY - offset, 0, 0);

        // The key background area is the bubble's target, and its helper supplies the centre and
        // width used for the scale.
        RelativeLayout keylayout = (RelativeLayout) rootView.findViewById(R.id.layout_key_bg);
        ViewHelper keyhelper = new ViewHelper(keylayout);

        // The start and end helpers are computed once and kept until clean nulls them. The start
        // position is overwritten with the margins just set, because getLocationOnScreen reports
        // where the bubble was last laid out.
        if(originbubble == null) {
            originbubble = new ViewHelper(bubble);
            originbubble.posX = michelper.posX + michelper.width / 2 - bubblemargin.width / 2;
            originbubble.posY = michelper.posY - offset;
            originbubble.center = new Point(originbubble.posX + originbubble.width / 2, originbubble.posY + originbubble.height / 2);
            originbubble.print("originbubble");
        }

        bubble.setVisibility(View.GONE);

        // Ratio from the bubble width to 85% of the key width. For example, a key of 400 and a
        // bubble of 200 give 400/200*0.85 = 1.7.
        final float radius = (float) keyhelper.width / originbubble.width * r;

        // getFinalPos changes the helper it receives, so it is given a copy and originbubble is
        // left as it is.
        if(finalbubble == null) {
            finalbubble = getFinalPos(new ViewHelper(originbubble), keyhelper);
        }
        finalbubble.print("finalbubble");

        // The button takes the bubble's final size and position, so a tap where the animation ends
        // hits it.
        setPosition(bubble_btn, finalbubble.posX, finalbubble.posY, 0, 0,finalbubble.width, finalbubble.height);
        bubble_btn.setVisibility(View.GONE);

        bubblecount = 0;

        burst = (ImageView) masklayout.findViewById(R.id.guide_burst);
        // The burst image is anchored near the final bubble's bottom-right corner using
        // screen-based offsets. Integer division comes first: a width of 1080 gives 1080/10 = 108,
        // times 0.85 is 91.8, cut to 91.
        setPosition(burst, finalbubble.posX + finalbubble.width - (int) (screenwidth / 10 * r), finalbubble.posY + finalbubble.height - (int) (screenheight / 7 * r), (int) (screenwidth / 12 * r), (int) (screenheight / 8 * r));
        hint1.setVisibility(View.GONE);

        MyLog.d("test", "keyhelper.center.x: " + keyhelper.center.x + ", bubblehelper.center.x:" + originbubble.center.x);
        MyLog.d("test", "keyhelper.center.y: " + keyhelper.center.y + ", bubblehelper.center.y:" + originbubble.center.y);



        // The bubble moves only vertically, by the gap between the two centres divided by radius.
        // For example, a 200 px gap with a radius of 0.5 gives 400.
        TranslateAnimation myAnimation_Translate = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, (finalbubble.center.y-originbubble.center.y)/radius);
        myAnimation_Translate.setDuration(1000);

        //缩放动画，以气泡中心为轴心
        final ScaleAnimation myAnimation_Scale = new ScaleAnimation(1, radius, 1, radius, originbubble.width/2, originbubble.height/2);
        // Both parts last one second, and the scale pivots on the bubble's own centre.
        myAnimation_Scale.setDuration(1000);
        // Passing true makes both animations share the set's interpolator.
        final AnimationSet set = new AnimationSet(true);

        set.addAnimation(myAnimation_Translate);
        set.addAnimation(myAnimation_Scale);

        // fillAfter keeps the last frame drawn after the set ends, until clearAnimation or the
        // next start.
        set.setFillAfter(true);
        // The pop sound is loaded each time this page is shown and is played at full volume on
        // every animation start.
        int bubbleeffect = soundpool.load(mContext, R.raw.bubble, 1);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // bubblecount picks this round's image; the guard keeps the array index within its
                // four entries.
                if(bubblecount < 4)
                    bubble.setImageResource(bubbleimage[bubblecount]);
                bubble.setVisibility(View.VISIBLE);
                bubble_btn.setVisibility(View.GONE);
                burst.setVisibility(View.INVISIBLE);
                soundpool.play(bubbleeffect, 1.0f, 1.0f, 0, 0, 1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end, the animated image gives way to the real button and the burst image.
                bubble.setVisibility(View.GONE);
                bubble_btn.setVisibility(View.VISIBLE);
                burst.setVisibility(View.VISIBLE);
            }
        });

        lasttime = System.currentTimeMillis();
        bubble.startAnimation(set);

        bubble_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 500 ms of the last animation start or accepted tap are ignored.
                if(System.currentTimeMillis() - lasttime < 500) return;
                lasttime = System.currentTimeMillis();
                bubble_btn.setVisibility(View.GONE);
                resetBubble();
                // Each accepted tap sends the phrase for the bubble just shown. For example, the
                // first tap raises bubblecount to 1 and sends entry 0.
                if(bubblecount < 4) {
                    bubblecount++;
                    // 发送气泡对应的文字
                    RemoteVAF.sendText(bubbletext[bubblecount - 1]);
                }
                // Counts 1 to 3 replay the animation with the next image; the fourth tap ends the
                // bubbles and shows the last page.
                if(bubblecount<4)
                    bubble.startAnimation(set);
                else if(bubblecount==4) {
                    bubble_btn.setVisibility(View.GONE);
                    bubble.setVisibility(View.GONE);
                    bubble.clearAnimation();
                    showLastPage();
                }
            }
        });

    }

    //气泡复位
    private void resetBubble() {
        // Puts the bubble back at its starting position and size before the next run.
        setPosition(bubble, originbubble.posX, originbubble.posY, 0, 0, originbubble.width, originbubble.height);
    }

    //最后一页
    private void showLastPage() {
        bubble.setVisibility(View.GONE);
        bubble_btn.setVisibility(View.GONE);
        burst.setVisibility(View.GONE);
        // The side margins are a quarter of the width, the top is at 2/7 of the height, and the
        // bottom margin is screen height minus the mic top minus two thirds of the mic height. For
        // example, height 1920, mic top 1600 and mic height 150 give 1920-1600-100 = 220.
        setPosition(hint1, screenwidth/4, screenheight*2/7, screenwidth/4, screenheight - michelper.posY - michelper.height*2/3);
        hint1.setVisibility(View.VISIBLE);
        // From here on, a tap anywhere on the mask dismisses the guide.
        masklayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissGuide();
            }
        });
    }

    /**
     * The post-update page is only a positioned hint, and a tap anywhere on the mask dismisses it.
     */
    private void showGuide2() {
        initGuideBackground(GUIDETYPE_UPDATE);
        masklayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissGuide();
            }
        });

        // Uses the same bottom rule as the last page, with sixths of the width as side margins and
        // a third of the height as the top.
        setPosition(hint2, screenwidth/6, screenheight/3, screenwidth/6, screenheight - michelper.posY - michelper.height*2/3);
        hint2.setVisibility(View.VISIBLE);
        MyLog.d("test", "guide2 showed!");
    }


    //显示引导页效果
    public void showGuide(int type) {
        // Unknown types show nothing.
        switch (type) {
            case GUIDETYPE_FIRST:
                showGuide1();
                break;
            case GUIDETYPE_UPDATE:
                showGuide2();
                break;
            default:
                break;
        }
    }

    //隐藏引导页效果
    public void dismissGuide() {
        // Does nothing if no guide has been shown, because masklayout is only set by
        // initGuideBackground.
        if(masklayout != null) {
            masklayout.setVisibility(View.GONE);
            masklayout.setOnClickListener(null);
            clean();
        }
    }

    //引导页资源清理回收
    private void clean() {
        // Setting resource 0 drops each drawable so the large images can be reclaimed.
        if(masklayout != null)
            masklayout.setBackgroundResource(0);
        if(maskmic_btn != null)
            maskmic_btn.setBackgroundResource(0);
        if(bubble!=null)
            bubble.setImageResource(0);
        if(guideskip!=null)
            guideskip.setImageResource(0);
        if(burst!=null)
            burst.setImageResource(0);
        if(hint1!=null)
            hint1.setImageResource(0);
        if(hint2!=null)
            hint2.setImageResource(0);
        // Clearing the helpers makes the next showGuide1 measure the views again.
        finalbubble = null;
        originbubble = null;
        michelper = null;
        // This is only a request to the VM to run garbage collection.
        System.gc();
    }

    /******************************************************************************************
     *                                       引导页工具类                                        *
     ******************************************************************************************/

    private void setPosition(View v, int left, int top, int right, int bottom, int width, int height) {
        // Copies the current params, sets the size and margins, and wraps them as RelativeLayout
        // params to suit a RelativeLayout parent such as the mask.
        MarginLayoutParams margin = new MarginLayoutParams(v.getLayoutParams());
        margin.width = width;
        margin.height = height;
        margin.setMargins(left, top, right, bottom);
        RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(margin);
        v.setLayoutParams(Params);
    }

    /**
     * Same as above, but keeps the size from the view's current params.
     */
    private void setPosition(View v, int left, int top, int right, int bottom) {
        MarginLayoutParams margin = new MarginLayoutParams(v.getLayoutParams());
        margin.setMargins(left, top, right, bottom);
        RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(margin);
        v.setLayoutParams(Params);
    }

    /**
     * Scales the given helper by the key-to-bubble width ratio times r and centres it on the key,
     * then returns the same helper after changing it. For example, a 200x100 bubble and a key of
     * width 400 centred at (540, 900) give 340x170 at posX 370 and posY 815.
     */
    private ViewHelper getFinalPos(ViewHelper bubble, ViewHelper key) {
        float radius = (float) key.width / (float) bubble.width * r;
        ViewHelper finalbubblehelper = bubble;
        finalbubblehelper.width = (int) (bubble.width * radius);
        finalbubblehelper.height = (int) (bubble.height * radius);
        finalbubblehelper.center = key.center;
        finalbubblehelper.posX = finalbubblehelper.center.x - finalbubblehelper.width / 2;
        finalbubblehelper.posY = finalbubblehelper.center.y - finalbubblehelper.height / 2;
        return finalbubblehelper;
    }

    /**
     * Snapshot of a view's layout size and of its position in the area below the status bar.
     */
    private class ViewHelper {
        public int width;
        public int height;
        public int posX;
        public int posY;
        public Point center;

        ViewHelper(View v) {
            // The size comes from the layout params, not from the measured size, so it is a pixel
            // count only when the layout sets one.
            MarginLayoutParams margin = new MarginLayoutParams(v.getLayoutParams());
            width = margin.width;
            height = margin.height;
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            posX = location[0];
            // Subtracting the status bar height from the screen y puts y in the same frame as the
            // mask's margins.
            posY = location[1] - statusBarHeight;
            center = new Point(posX + width / 2, posY + height / 2);

        }

        ViewHelper(ViewHelper v) {
            width = v.width;
            height = v.height;
            posX = v.posX;
            posY = v.posY;
            // The centre Point object is shared with the source helper, not copied.
            center = v.center;
        }

        public void print(String viewname) {
            MyLog.d("test, " + viewname, "\nposX: " + posX + ", posY: " + posY + ", width: " + width + ", height: " + height + ", center.x: " + center.x + ", center.y:" + center.y);
        }
    }
}
