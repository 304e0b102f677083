package com.calveno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calveno.R;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class QuestionnaireAdapter extends ArrayAdapter<Pair<String,String>> {

    /**
     * resource is passed on to ArrayAdapter, but getView inflates its own row layout.
     */
    public QuestionnaireAdapter(Context context, List<Pair<String,String>> pairs, int resource) {
        super(context, resource, pairs);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        Pair<String,String> pair = getItem(position);

        // A reused view already has the row layout, so inflation happens only when there is none.
        if (convertView == null) {
            //We must create a View:
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.questionnaire_list_row, parent, false);
        }
        //Here we can do changes to the convertView, such as set a text on a TextView
        //or an image on an ImageView.

        TextView tvQuestion = convertView.findViewById(R.id.tvQuestion);
        TextView tvAnswer = convertView.findViewById(R.id.tvAnswer);

        // The left element is the question and the right is the answer.
        tvQuestion.setText(pair.getLeft());
        tvAnswer.setText(pair.getRight());

        return convertView;
    }
}
