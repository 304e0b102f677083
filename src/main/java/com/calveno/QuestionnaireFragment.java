/*
 * Lists question and answer pairs for a scan record in a ListView through QuestionnaireAdapter,
 * under a header made from the record's name and scan date. State supplied through the setters is
 * used when present; otherwise the list and header are read back from the bundle that
 * onSaveInstanceState writes.
 */
package com.calveno;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calveno.adapter.QuestionnaireAdapter;
import com.calveno.model.ScanRecord2;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class QuestionnaireFragment extends TabBaseFragment {
    QuestionnaireAdapter qAdapter;
    List<Pair<String, String>> questions;
    ListView lvQuestions;
    ScanRecord2 scanRecord;
    String header;
    public void setQuestionsAnswers(List<Pair<String, String>> questions) {
        this.questions = questions;
    }

    void assembledQuestionsAnswers() {
    }

    public void setScanRecord(ScanRecord2 sr) {
        scanRecord = sr;
    }

    /**
     * setScanRecord and setQuestionsAnswers must be called before the view is created, because
     * scanRecord is read here. A fragment the system recreates gets no setter calls; its pairs
     * and header come back from the saved state instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A record passed in through the setter takes priority over saved state, and questions
        // stays whatever setQuestionsAnswers supplied.
        if (scanRecord != null) {
            header = scanRecord.getNameString() + ", " + scanRecord.getScanDateString();
        } else if (savedInstanceState != null) {
            questions = (List<Pair<String, String>>) savedInstanceState.getSerializable("questions");
            header = savedInstanceState.getString("header");
        }
        View view = inflater.inflate(R.layout.questionnaire_fragment_layout,
                container, false);
        qAdapter = new QuestionnaireAdapter(getActivity(), questions,
                R.layout.questionnaire_list_row);
        lvQuestions = view.findViewById(R.id.lvQuestions);
        lvQuestions.setAdapter(qAdapter);
        TextView tvHeader = view.findViewById(R.id.tvHeader);
        tvHeader.setText(header);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList so the Bundle gets a Serializable list; questions must not be
        // null here, or the copy throws.
        outState.putSerializable("questions", new ArrayList<>(questions));
        outState.putString("header", header);
    }
}
