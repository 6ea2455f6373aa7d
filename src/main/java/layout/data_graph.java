/*
 * Draws a filled line chart of six hourly values, ending at the current hour, from the
 * "dataMobileService" shared preferences: one series from the mobile keys and one from the wifi
 * keys. onCreateView inflates the layout and keeps rootView, onViewCreated posts mGraph2, and
 * mGraph2 looks up its views through rootView, so inflation must come first. mGraph2 builds both
 * series and labels the hours. It shows a placeholder text when every value is zero and appends a
 * new LineChart to the container. goodFormatHour wraps negative hour offsets back into the day.
 */
package layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.fenvetec.natage.R;

import java.util.ArrayList;
import java.util.Calendar;

public class data_graph extends Fragment {
    //DEFINICIONES *****************************************
    private PieChart mChart;
    LayoutInflater layoutInflater;
    View rootView;
    //******************************************************

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting defers the chart build to a later UI-thread message, so the container's width
        // and height are read after layout has had a chance to run.
        view.post(new Runnable() {
            @Override
            public void run() {
                mGraph2();
            }
        });
    }

    private void mGraph2(){
        // The posted runnable can run after the fragment is detached, when getActivity() would be
        // null, so nothing is built in that case.
        if(isAdded()){
            //GRAFICA DE LINEAS ------------
            ArrayList<Entry> entries2 = new ArrayList<>();
            final SharedPreferences dataActualSet = getActivity().getApplicationContext().getSharedPreferences("dataMobileService", Context.MODE_PRIVATE);
            SharedPreferences.Editor dataActualEditor = dataActualSet.edit();
            LineChart mChart = new LineChart(getActivity().getApplicationContext());
            float value[] = new float[6];
            int val;
            // Stays false only if all twelve values read below, mobile and wifi, are 0.
            boolean sitiene = false;
            int hora, horaSal;
            hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);// obtener la hora
            TextView hiddeText3 = (TextView)rootView.findViewById(R.id.datatexthidd);
            val = 0;
            // i counts down while val counts up, so value[5] holds the current hour and value[0]
            // five hours earlier. At 2h the keys read are hours 2, 1, 0, 23, 22, 21. Missing keys
            // read as 0. Entries go in at the front, so the chart gets x indexes in ascending order.
            for (int i = 5; i >= 0; i--) {
                horaSal = (hora - val);
                value[i] = dataActualSet.getFloat("hoursSharedMobile" + goodFormatHour(horaSal), 0);
                entries2.add(0, new Entry(value[i], i));
                if(value[i] !=0 ) {
                    sitiene = true;
                }
                val++;
            }
            LineDataSet dataset2 = new LineDataSet(entries2, "");
            dataset2.setDrawFilled(true);
            dataset2.setDrawCubic(true);
            dataset2.setFillColor(0x1ECDE2);
            dataset2.setColor(0x1ECDE2,255);
            dataset2.setFillAlpha(255);
            dataset2.setDrawValues(false);
            dataset2.setDrawCircles(false);
            ArrayList<Entry> entries = new ArrayList<>();
            val = 0;
            float value2[] = new float[6];
            // Same walk as the mobile loop, over keys prefixed "hourSharedWifi". At 0h the hours
            // read are 0, 23, 22, 21, 20, 19.
            for (int i = 5; i >= 0; i--) {
                horaSal = (hora - val);
                value2[i] = dataActualSet.getFloat("hourSharedWifi" + goodFormatHour(horaSal), 0);
                entries.add(0, new Entry(value2[i], i));
                if(value2[i] !=0 ) {
                    sitiene = true;
                }
                val++;
            }
            // The text is only ever made visible here. The chart is still built and added even
            // when it is shown.
            if(!sitiene){
                hiddeText3.setVisibility(View.VISIBLE);//el dibujito de que no hay nada
            }
            LineDataSet dataset = new LineDataSet(entries, "");
            dataset.setDrawFilled(true);
            dataset.setDrawCubic(true);
            dataset.setFillColor(0xFA553F);
            dataset.setColor(0xFA553F,255);
            dataset.setFillAlpha(255);
            dataset.setDrawValues(false);
            dataset.setDrawCircles(false);
            ArrayList<String> labels = new ArrayList<String>();
            // Labels follow the same order as the entry indexes. At 2h they read 21H, 22H, 23H,
            // 0H, 1H, 2H, so label k sits over entry index k.
            int horaEtiquetas = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            labels.add("" + goodFormatHour(horaEtiquetas - 5)+"H");
            labels.add("" + goodFormatHour(horaEtiquetas - 4)+"H");
            labels.add("" + goodFormatHour(horaEtiquetas - 3)+"H");
            labels.add("" + goodFormatHour(horaEtiquetas - 2)+"H");
            labels.add("" + goodFormatHour(horaEtiquetas - 1)+"H");
            labels.add(horaEtiquetas+"H");
            // The mobile dataset goes in first and the wifi dataset second, so the wifi series is
            // drawn after it.
            LineData data = new LineData(labels, dataset2);
            data.addDataSet(dataset);

            YAxis yAxis = mChart.getAxisLeft();
            yAxis.setDrawGridLines(false);
            // Axis values are truncated to long before being passed to
            // status.Companion.bytesToHuman for the tick text.
            YAxisValueFormatter custom = new YAxisValueFormatter() {

                @Override
                public String getFormattedValue(float value, YAxis yAxis) {
                    return ""+ status.Companion.bytesToHuman((long)value);
                }
            };

            mChart.animateX(1000);
            mChart.getXAxis().setDrawAxisLine(false);
            // Pinning the minimum at 0 keeps the filled areas anchored to the bottom even when all
            // values are equal.
            mChart.getAxisLeft().setAxisMinValue(0);
            mChart.getAxisLeft().setValueFormatter(custom);
            mChart.getAxisRight().setEnabled(false);
            mChart.setData(data);
            mChart.getLegend().setEnabled(false);
            mChart.setTouchEnabled(false);
            final View graphBar = rootView.findViewById(R.id.activity_main_data_graph);
            // The chart is sized from the container, which is why the build waits for the posted
            // runnable.
            mChart.setMinimumHeight(graphBar.getHeight());
            mChart.setMinimumWidth(graphBar.getWidth());
            mChart.setDescription("");
            mChart.setNoDataText("No Chart Data");
            mChart.setNoDataTextDescription("...");
            mChart.invalidate();
            RelativeLayout lay = (RelativeLayout)graphBar;
            // The chart is created in code with the application context and appended as the last
            // child of the RelativeLayout.
            lay.addView(mChart);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        this.layoutInflater = inflater;
        // Passing false leaves attaching the view to the fragment machinery. The stored rootView
        // is what mGraph2 searches for its views.
        rootView = inflater.inflate(
                R.layout.fragment_data_graph, container, false);

        return rootView;
    }

    /**
     * Adds 24 once, so any input from -24 to 23 lands in 0 to 23. For example, -1 becomes 23 and
     * -5 becomes 19. Inputs from 0 to 23 pass through unchanged.
     */
    private int goodFormatHour(int hora) {
        if(hora < 0){
            hora = 24 + hora;
        }
        return hora;
    }

}
