/*
 * Runs a tap-through tutorial overlay that shows one step of the wizard at a time. onCreateView
 * sets stepCount and shows the first step, and each tap on the wizard layout advances by one step.
 * Each step clears the layout and rebuilds three images: a highlight on the bottom bar, a centred
 * description, and an arrow between them. The field step is the shared cursor, read and advanced
 * only by nextStep. Once step passes 4, the next tap calls onFinished on the host activity.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.zalrirel.android.app.base.app.BaseFragment;
import com.zalrirel.android.util.AndroidUtils;

public class WizardFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Index of the next step to show; nextStep moves it from 0 up to 5.
     */
    private int step = 0;
    /**
     * Number of equal bottom-bar slots, 4 or 5. It must be set before the first showStep, which
     * divides by it.
     */
    private int stepCount;

    /**
     * The parameter shadows the field. Ids are generated before any rule names them through getId,
     * so the ABOVE and BELOW rules on the arrow resolve to the right views.
     */
    private void showStep(View view, int step){
        RelativeLayout layout_wizard = (RelativeLayout) view.findViewById(R.id.layout_wizard);
        layout_wizard.removeAllViews();

        // width_total is an eighth of one slot. The highlight's left margin is that plus the slot
        // width times the index. For example, with width 1080 and 5 slots, the slot is 216 and
        // width_total is 27, so the margins are 27, 243, 459, 675 and 891.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int width_total = width/stepCount/8;
        int width_small = width/8;

        ImageView img_highlight = new ImageView(getContext());
        RelativeLayout.LayoutParams params_highlight = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        img_highlight.setId(View.generateViewId());
        params_highlight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params_highlight.addRule(RelativeLayout.ALIGN_PARENT_START);
        params_highlight.bottomMargin = AndroidUtils.dpToPx(3);

        ImageView img_desc = new ImageView(getActivity().getApplicationContext());
        RelativeLayout.LayoutParams params_desc = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_desc.addRule(RelativeLayout.CENTER_IN_PARENT);
        img_desc.setId(View.generateViewId());
        params_desc.width = width;

        ImageView img_arrow = new ImageView(getActivity().getApplicationContext());
        RelativeLayout.LayoutParams params_arrow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_arrow.width = width/2;
        params_arrow.addRule(RelativeLayout.ABOVE, img_highlight.getId());
        params_arrow.addRule(RelativeLayout.BELOW, img_desc.getId());

        switch (step) {
            case 0:
                img_highlight.setImageResource(R.drawable.wizard_list_highlight_ic);
                params_highlight.leftMargin = width_total;
                img_highlight.setLayoutParams(params_highlight);

                img_desc.setImageResource(R.drawable.wizard_list_desc_ic);
                img_desc.setLayoutParams(params_desc);

                img_arrow.setImageResource(R.drawable.wizard_arrow_1_ic);
                params_arrow.addRule(RelativeLayout.ALIGN_LEFT, img_highlight.getId());
                break;

            case 1:
                img_highlight.setImageResource(R.drawable.wizard_power_highlight_ic);
                params_highlight.leftMargin = width_total+(width/stepCount);
                img_highlight.setLayoutParams(params_highlight);

                img_desc.setImageResource(R.drawable.wizard_power_desc_ic);
                img_desc.setLayoutParams(params_desc);

                img_arrow.setImageResource(R.drawable.wizard_arrow_2_ic);
                params_arrow.leftMargin = width_small;
                break;

            case 2:
                img_highlight.setImageResource(R.drawable.wizard_timer_highlight_ic);
                params_highlight.leftMargin = width_total+((width/stepCount)*2);
                img_highlight.setLayoutParams(params_highlight);

                img_desc.setImageResource(R.drawable.wizard_timer_desc_ic);
                img_desc.setLayoutParams(params_desc);

                img_arrow.setImageResource(R.drawable.wizard_arrow_3_ic);
                params_arrow.leftMargin = width_small+width/stepCount;
                break;

            case 3:
                img_highlight.setImageResource(R.drawable.wizard_led_highlight_ic);
                // Fixed to slot 3, which exists only when stepCount is 5. nextStep never shows
                // this step otherwise.
                params_highlight.leftMargin = width_total+((width/stepCount)*3);
                img_highlight.setLayoutParams(params_highlight);

                img_desc.setImageResource(R.drawable.wizard_led_desc_ic);
                img_desc.setLayoutParams(params_desc);

                img_arrow.setImageResource(R.drawable.wizard_arrow_4_ic);
                params_arrow.addRule(RelativeLayout.ALIGN_RIGHT, img_highlight.getId());
                break;

            case 4:
                img_highlight.setImageResource(R.drawable.wizard_setting_highlight_ic);
                // Uses stepCount-1 so this step lands on the last slot for both 4 and 5 slots.
                // With 1080 and 4 slots: 33+270*3=843.
                params_highlight.leftMargin = width_total+((width/stepCount)*(stepCount-1));
                img_highlight.setLayoutParams(params_highlight);

                img_desc.setImageResource(R.drawable.wizard_setting_desc_ic);
                img_desc.setLayoutParams(params_desc);

                img_arrow.setImageResource(R.drawable.wizard_arrow_4_ic);
                params_arrow.addRule(RelativeLayout.ALIGN_RIGHT, img_highlight.getId());
                break;

            default:
                // unknown step: views are added without arrow layout params
                layout_wizard.addView(img_highlight);
                layout_wizard.addView(img_desc);
                layout_wizard.addView(img_arrow);
                return;
        }
        img_arrow.setLayoutParams(params_arrow);

        layout_wizard.addView(img_highlight);
        layout_wizard.addView(img_desc);
        layout_wizard.addView(img_arrow);
    }

    /**
     * Returns false once all steps have been shown. With stepCount 4 the shown steps are 0, 1, 2
     * and 4, and step then reaches 5, so the next call returns false.
     */
    private boolean nextStep(View view){
        if(step < 5){
            // without the LED UI the LED step is skipped
            if(stepCount == 4 && step == 3) step++;
            // Post-increment shows the current step and then advances the cursor.
            showStep(view, step++);
            return true;
        }
        return false;
    }

    @Override
    protected String getLogTag() {
        return "FragmentWizard";
    }

    @Override
    public void onClick(View view) {
        // Passes the fragment's root, where showStep finds layout_wizard. The host activity must
        // implement WizardCallback, or this cast throws.
        if(!nextStep(getView())) ((WizardCallback)getActivity()).onFinished();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard, container, false);
        // Taken from a resource flag, and decides whether the LED step is shown.
        stepCount = getResources().getBoolean(R.bool.support_led_ui) ? 5 : 4;
        // Shows step 0 on the freshly inflated view, before getView() is available.
        nextStep(view);
        view.findViewById(R.id.layout_wizard).setOnClickListener(this);
        return view;
    }

    /**
     * Implemented by the host activity and called once after the last step is dismissed.
     */
    public interface WizardCallback{
        void onFinished();
    }
}
