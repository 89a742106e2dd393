/*
 * A navigation bar of four buttons (back, two optional middle ones and forward) whose enabled
 * states, visibility and middle labels come from a NavigationSettings object. The constructor
 * inflates the layout, wires every button to one shared click listener and applies the
 * all-disabled, all-hidden default settings. setSettings stores a settings object and pushes it
 * onto the views, but later edits made through that object's setters reach the screen only when
 * applySettings runs again. Each click plays a click sound and, if a listener is set, reports the
 * NavigationType that matches the pressed button.
 */
package ru.eltetix.taxa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ru.eltetix.taxa.R;
import ru.eltetix.taxa.utils.SoundManager;

/**
 * Навигация между экранами (Назад/Вперёд)
 */
public class ScreenNavigation extends LinearLayout {
    /**
     * An inner, non-static class, so code outside ScreenNavigation must create it through an
     * existing instance, as in bar.new NavigationSettings(...). It is a plain mutable holder with
     * no link back to the views.
     */
    public class NavigationSettings {

        private boolean isBackwardEnabled = false;
        private boolean isMiddleEnabled = false;
        private boolean isMiddleVisible = false;
        private boolean isMiddle2Enabled = false;
        private boolean isMiddle2Visible = false;
        private boolean isForwardEnabled = false;
        private String middleName = "";
        private String middle2Name = "";

        /**
         * Argument order differs from field order: backward, forward, then middle enabled and
         * visible, middle2 enabled and visible, then both names.
         */
        public NavigationSettings(boolean isBackwardEnabled, boolean isForwardEnabled,
                boolean isMiddleEnabled, boolean isMiddleVisible, boolean isMiddle2Enabled,
                boolean isMiddle2Visible, String middleName, String middle2Name) {
            this.isBackwardEnabled = isBackwardEnabled;
            this.isMiddleEnabled = isMiddleEnabled;
            this.isMiddleVisible = isMiddleVisible;
            this.isMiddle2Enabled = isMiddle2Enabled;
            this.isMiddle2Visible = isMiddle2Visible;
            this.isForwardEnabled = isForwardEnabled;
            this.middleName = middleName;
            this.middle2Name = middle2Name;
        }

        /** Можно ли вернуться назад? */
        public boolean isBackwardEnabled() {
            return isBackwardEnabled;
        }

        /**
         * Like every setter here, this changes only the settings object; the button itself changes
         * only when applySettings runs, for example through setSettings.
         */
        public void setBackwardEnabled(boolean isBackwardEnabled) {
            this.isBackwardEnabled = isBackwardEnabled;
        }

        /** может ли пользователь совершить выезд "на линию"? */
        public boolean isMiddleEnabled() {
            return isMiddleEnabled;
        }

        public void setMiddleEnabled(boolean isMiddleEnabled) {
            this.isMiddleEnabled = isMiddleEnabled;
        }

        /** отображается ли кнопка "выезд на линию"? */
        public boolean isMiddleVisible() {
            return isMiddleVisible;
        }

        public void setMiddleVisible(boolean isMiddleVisible) {
            this.isMiddleVisible = isMiddleVisible;
        }

        public boolean isMiddle2Enabled() {
            return isMiddle2Enabled;
        }

        public void setMiddle2Enabled(boolean isMiddle2Enabled) {
            this.isMiddle2Enabled = isMiddle2Enabled;
        }

        public boolean isMiddle2Visible() {
            return isMiddle2Visible;
        }

        public void setMiddle2Visible(boolean isMiddle2Visible) {
            this.isMiddle2Visible = isMiddle2Visible;
        }

        /** Можно ли продолжить операцию? */
        public boolean isForwardEnabled() {
            return isForwardEnabled;
        }

        public void setForwardEnabled(boolean isForwardEnabled) {
            this.isForwardEnabled = isForwardEnabled;
        }
        
        /**
         * получение наименования кнопки  "выезд на линию"
         * @return наименование кнопки "выезд на линию"
         */
        public String getMiddleName(){
        	return middleName;
        }
        /**
         * установка наименования кнопки  "выезд на линию"
         * @param middleName наименование кнопки 
         */
        public void setMiddleName(String middleName){
        	this.middleName=middleName;
        }
        
        /**
         * получение наименования кнопки  2ой средней
         * @return наименование кнопки 2ой средней
         */
        public String getMiddle2Name(){
        	return this.middle2Name;
        }
        /**
         * установка наименования кнопки 2ой средней
         * @param middle2Name наименование кнопки 
         */
        public void setMiddle2Name(String middle2Name){
        	this.middle2Name=middle2Name;
        }
        
    }

    /** Слушатель события нажатия на кнопку */
    private IOnNavigationListener mListener = null;

    /** Настройки блока навигации */
    private NavigationSettings mSettings = new NavigationSettings(false,
            false, false, false, false, false, "", "");

    private Button mBackwardBtn = null;
    private Button mMiddleBtn = null;
    private Button mMiddle2Btn = null;
    private Button mForwardBtn = null;

    private RelativeLayout mMiddleBtnPlace = null;
    private RelativeLayout mMiddle2BtnPlace = null;

    /**
     * Назначение обработчика нажатия на кнопки
     * 
     * @param listener
     *            слушатель события нажатия на кнопку
     */
    public void setOnNavigationListener(IOnNavigationListener listener) {
        mListener = listener;
    }

    /**
     * Получение текущих настроек блока навигации
     * 
     * @return настройки блока навигации
     */
    public NavigationSettings getSettings() {
        return mSettings;
    }

    /**
     * Применение новых настроек для блока навигации
     * 
     * @param settings
     *            настройки блока навигации
     */
    public void setSettings(NavigationSettings settings) {
        // The object is kept by reference, so getSettings returns this same instance. settings
        // must not be null, because applySettings reads it at once.
        mSettings = settings;
        applySettings();
    }

    /**
     * Needs the button and container fields set by the constructor, which ends by calling this
     * method. Every property is rewritten from the current settings on each call.
     */
    protected void applySettings() {

        mBackwardBtn.setEnabled(mSettings.isBackwardEnabled());
        mForwardBtn.setEnabled(mSettings.isForwardEnabled());

        mMiddleBtn.setEnabled(mSettings.isMiddleEnabled());
        // Visibility is set on the container around the middle button, not on the button itself.
        // GONE also frees the space the container took, while enabled only affects clicks on a
        // visible button.
        mMiddleBtnPlace.setVisibility(mSettings.isMiddleVisible() ? VISIBLE
                : GONE);
        // The label is applied even while the button is hidden, so it is already correct when the
        // button is shown later.
        mMiddleBtn.setText(mSettings.getMiddleName());


        mMiddle2Btn.setEnabled(mSettings.isMiddle2Enabled());
        mMiddle2BtnPlace
                .setVisibility(mSettings.isMiddle2Visible() ? VISIBLE : GONE);
        mMiddle2Btn.setText(mSettings.getMiddle2Name());
    }

    private Context mContext = null;

    /**
     * Обработчик события нажатия на кнопки
     * */
	private View.OnClickListener mNavBtnListener = new View.OnClickListener() {
		  
		// One handler serves all four buttons and tells them apart by view id.
		public void onClick(final View v) {
			// The sound plays before the listener check, so a click is heard even when no listener
			// is set.
			SoundManager.getInstance().playSound(R.raw.click);
			if (mListener != null) {
				// Stays Undefined only for a view id outside the four cases; in this class the
				// handler is attached to exactly those four buttons.
				NavigationType navigationType = NavigationType.Undefined;

				final int btnId = v.getId();
				switch (btnId) {
				case R.id.selectOrderNavBack:
					navigationType = NavigationType.Backward;
					break;
				case R.id.selectOrderNavMiddle:
					navigationType = NavigationType.Middle;
					break;
				case R.id.selectOrderNavMiddle2:
					navigationType = NavigationType.Middle2;
					break;
				case R.id.selectOrderNavForward:
					navigationType = NavigationType.Forward;
					break;
				}

				mListener.onNavigation(navigationType);
			}
		}
	};

    /**
     * Инициализация элемента
     * 
     * @param context
     *            Контекст приложения
     * @param attrs
     *            Атрибуты переданные для инициализации
     */
    public ScreenNavigation(Context context, AttributeSet attrs) {
        // Meant for inflation from XML. The layout and its four buttons must exist, because each
        // lookup result is used without a null check.
        super(context, attrs);

        mContext = context;

        final String infService = Context.LAYOUT_INFLATER_SERVICE;
        final LayoutInflater li = (LayoutInflater) context
                .getSystemService(infService);
        final int layoutId = R.layout.screen_navigation;
        // Inflating with this as root adds the layout's views as children of this bar, which is
        // why findViewById on this can find the buttons below.
        li.inflate(layoutId, this);

        mBackwardBtn = (Button) findViewById(R.id.selectOrderNavBack);
        mBackwardBtn.setOnClickListener(mNavBtnListener);

        mMiddleBtn = (Button) findViewById(R.id.selectOrderNavMiddle);
        mMiddleBtn.setOnClickListener(mNavBtnListener);
        
        mMiddle2Btn = (Button) findViewById(R.id.selectOrderNavMiddle2);
        mMiddle2Btn.setOnClickListener(mNavBtnListener);
        
        mForwardBtn = (Button) findViewById(R.id.selectOrderNavForward);
        mForwardBtn.setOnClickListener(mNavBtnListener);
        
        // These containers are what applySettings hides and shows for the two middle buttons.
        mMiddleBtnPlace = (RelativeLayout) findViewById(R.id.selectOrderNavMiddlePlace);
        mMiddle2BtnPlace = (RelativeLayout) findViewById(R.id.selectOrderNavMiddle2Place);

        // Применяем установленные настройки
        applySettings();
    }

}
