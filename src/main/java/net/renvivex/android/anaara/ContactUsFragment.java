/*
 * Supplies the contact form's subject picker. The token from the arguments goes to
 * SubjectsAdapter, which fills the shared subjects list shown by the spinner, and the hosting
 * activity receives the selection events. onCreate must read the arguments before onCreateView
 * builds the adapter.
 */
package net.renvivex.android.anaara;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.renvivex.android.anaara.adapter.SubjectsAdapter;
import net.renvivex.android.anaara.model.Subject;

/**
 * Contact form body: the subjects spinner, filled by SubjectsAdapter, and the message field. The
 * hosting ContactUsActivity listens to the spinner and reads the message when sending.
 */
public class ContactUsFragment extends Fragment {

    private String mToken;

    private SubjectsAdapter mAdapter;
    /**
     * Shared with the adapter, which puts its placeholder first and the server's subjects after.
     */
    private List<Subject> mSubjects = new ArrayList<>();

    public ContactUsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle passed from ContactUsActivity
        if (getArguments() != null) {
            mToken = getArguments().getString("token");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);

        Spinner subjectsSpinner = (Spinner) rootView.findViewById(R.id.contact_subjects);

        // Each subject row is drawn with the spinner_item layout, and the token is handed to the
        // adapter for its own request.
        mAdapter = new SubjectsAdapter(getActivity(), R.layout.spinner_item, mSubjects, mToken);
        subjectsSpinner.setAdapter(mAdapter);

        // The hosting activity takes the selected subject as the message reason
        subjectsSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) getActivity());

        return rootView;
    }
}
