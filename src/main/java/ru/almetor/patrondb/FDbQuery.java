/*
 * Lets the user edit SQL with live keyword coloring, pick a table and field of the open database,
 * insert templates, save, format or clear the text, recall history, and run it over the JDBC
 * connection held by MyConnection. Running sorts the text: two or more semicolons or the word
 * delimiter offer a script run, text starting with select or show goes to ExecuteQuery, and the
 * rest goes to ExecuteUDE. Each of the three AsyncTasks shows a progress dialog, works on a
 * background thread, returns its result or the caught exception, and reports back on the UI
 * thread. The host activity is cast to ADatabase for preset text, saved entries and the loaded
 * entry.
 */
package ru.almetor.patrondb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FDbQuery#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FDbQuery extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate; the strings travel in the
     * fragment arguments, which the framework keeps when it recreates the fragment.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach only when the host implements OnFragmentInteractionListener and cleared in
     * onDetach, so onButtonPressed does nothing while detached or with any other host.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * fabRun starts run and fabTFS opens the selectTemplate menu; a long press on either moves it
     * between two screen positions.
     */
    private FloatingActionButton fabTFS, fabRun;
    private TextView tvTable, tvField;
    /**
     * Chosen through selectTable and selectField and passed to every inserted template;
     * selectedField is reset to null whenever a new table is picked, and either may be null when a
     * template is inserted.
     */
    private Table selectedTable;
    private Field selectedField;

    /**
     * The SQL editor, assigned in onCreateView; until then getEtSql returns null, which
     * selectTemplate and run check for.
     */
    private EditText etSql;

    public FDbQuery() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FDbQuery.
     */
    public static FDbQuery newInstance(String param1, String param2) {
        // Packs both strings into the arguments Bundle, which onCreate reads once the fragment is
        // created.
        FDbQuery fragment = new FDbQuery();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the empty constructor instead of
        // newInstance, leaving both fields null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Regex types are written fully qualified because Pattern in this package names the app's own
     * template class. This one needs two dashes, one whitespace character and at least one more
     * character, so "-- note" is greyed but "--note" is not, while the formatter treats any "--"
     * as a comment.
     */
    java.util.regex.Pattern patternComment = java.util.regex.Pattern.compile("--\\s.+", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Built on the first call to getSpannableSqlString and reused for every later call on this
     * fragment instance.
     */
    java.util.regex.Pattern patternBlue, patternRed, patternGreen;

    /**
     * Returns a new SpannableString of the text with four passes of color spans: dark red for
     * statement words, blue for join, grouping and ordering words, dark green for functions and
     * logic words, and light grey for comments. The passes run in that order, so the grey span is
     * the latest one set over any keyword inside a comment.
     */
    private SpannableString getSpannableSqlString(String sql) {
        final SpannableString ss = new SpannableString(sql);
        if (patternRed == null) {
            // Each word becomes a group that must be followed by whitespace, a parenthesis or the
            // end of text, and the groups are joined by alternation; for select and from this
            // gives (select(\s|\(|\)|$))|(from(\s|\(|\)|$)). The match includes that following
            // character, so the colored range covers it too.
            final List<String> l = Arrays.asList("select", "from", "where", "show", "insert", "into", "values", "update", "delete", "alter", "add", "drop", "table", "create", "column");
            String cStr = "";
            String cOr = "";
            for (String red : l) {
                cStr += cOr + "(" + red + "(\\s|\\(|\\)|$))";
                cOr = "|";
            }
            patternRed = java.util.regex.Pattern.compile(cStr, java.util.regex.Pattern.CASE_INSENSITIVE);
        }
        final Matcher mtchrRed = patternRed.matcher(sql);
        while (mtchrRed.find()) {
            // Inclusive on both ends, so text typed at a span edge takes its color until the
            // watcher rebuilds all spans.
            ss.setSpan(new ForegroundColorSpan(Color.rgb(155, 0, 0)), mtchrRed.start(), mtchrRed.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if (patternBlue == null) {

            // Entries starting with \s need whitespace before the word, so "on" inside "json " is
            // skipped; group by, order by and primary key allow any run of whitespace between
            // their words, and desc and inc may carry trailing semicolons.
            final List<String> l = Arrays.asList("left", "join", "right", "group\\s+by", "\\shaving", "order\\s+by", "\\son", "primary\\s+key", "\\sdesc;*", "\\sinc;*");
            String cStr = "";
            String cOr = "";
            for (String blue : l) {
                cStr += cOr + "(" + blue + "(\\s|\\(|\\)|$))";
                cOr = "|";
            }
            patternBlue = java.util.regex.Pattern.compile(cStr, java.util.regex.Pattern.CASE_INSENSITIVE);
        }
        final Matcher mtchrBlue = patternBlue.matcher(sql);
        while (mtchrBlue.find()) {
            ss.setSpan(new ForegroundColorSpan(Color.BLUE), mtchrBlue.start(), mtchrBlue.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if (patternGreen == null) {

            // Same rule as the other lists; is null and is not null accept any run of whitespace
            // between their words.
            final List<String> l = Arrays.asList("max", "min", "now", "count", "is\\s+null", "is\\s+not\\s+null", "and", "or", "limit", "ifnull");
            String cStr = "";
            String cOr = "";
            for (String green : l) {
                cStr += cOr + "(" + green + "(\\s|\\(|\\)|$))";
                cOr = "|";
            }
            patternGreen = java.util.regex.Pattern.compile(cStr, java.util.regex.Pattern.CASE_INSENSITIVE);
        }
        final Matcher mtchrGreen = patternGreen.matcher(sql);
        while (mtchrGreen.find()) {
            ss.setSpan(new ForegroundColorSpan(Color.rgb(0, 125, 0)), mtchrGreen.start(), mtchrGreen.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // Each comment span stops at the end of its line, because the dot in the pattern does not
        // match a newline.
        final Matcher mtchComment = patternComment.matcher(sql);
        while (mtchComment.find()) {
            ss.setSpan(new ForegroundColorSpan(Color.rgb(210, 210, 210)), mtchComment.start(), mtchComment.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return ss;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_fdb_query, container, false);
        etSql = v.findViewById(R.id.etSql);
        tvTable = v.findViewById(R.id.tvTable);
        tvField = v.findViewById(R.id.tvField);

        // Recolors the whole text after edits; len holds the text length seen at the last
        // recoloring and starts at 0.
        etSql.addTextChangedListener(new TextWatcher() {
            int len = 0;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Re-highlight only when the length changed, so that setText below does not loop
                if (len != s.length()) {
                    len = s.length();
                    // setText moves the caret, so its position is saved first and restored after;
                    // the rebuilt text has the same length, so the saved index stays in range.
                    final int cp = etSql.getSelectionStart();
                    // Old color spans are removed from the editor's text before it is replaced by
                    // a freshly colored copy.
                    for (Object o : etSql.getText().getSpans(0, s.length(), Object.class)) {
                        if (o instanceof ForegroundColorSpan) {
                            etSql.getText().removeSpan(o);
                        }
                    }
                    // This setText calls afterTextChanged again, but len already equals the new
                    // length, so the nested call does nothing. An edit that keeps the length, such
                    // as typing over one selected character, is not recolored.
                    etSql.setText(getSpannableSqlString(s.toString()));
                    etSql.setSelection(cp);
                }
            }
        });
        // Empty text passes through the watcher with both lengths 0, so no coloring is done.
        SpannableString ss = new SpannableString("");
        etSql.setText(ss);


        fabTFS = v.findViewById(R.id.fabTFS);
        fabRun = v.findViewById(R.id.fabRun);
        fabTFS.setBackgroundTintList(getResources().getColorStateList(R.color.colorFTS));
        fabRun.setBackgroundTintList(getResources().getColorStateList(R.color.colorRun));

        // Each long press replaces fabRun's layout params with 16 pixel margins, alternating its
        // gravity between RIGHT|TOP and RIGHT with both center flags; toggle starts true, so the
        // first press uses RIGHT|TOP.
        fabRun.setOnLongClickListener(new View.OnLongClickListener() {
            boolean toggle = true;

            @Override
            public boolean onLongClick(View view) {
                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                        CoordinatorLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT | (toggle ? Gravity.TOP : Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                params.setMargins(16, 16, 16, 16);
                fabRun.setLayoutParams(params);
                toggle = !toggle;
                return true;
            }
        });
        fabRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                run(view);
            }
        });

        // Same scheme for fabTFS: the first long press sets LEFT|TOP gravity, the next
        // RIGHT|BOTTOM, and so on in turn.
        fabTFS.setOnLongClickListener(new View.OnLongClickListener() {
            boolean toggle = true;

            @Override
            public boolean onLongClick(View view) {
                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                        CoordinatorLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = (toggle ? Gravity.LEFT : Gravity.RIGHT) | (toggle ? Gravity.TOP : Gravity.BOTTOM);
                params.setMargins(16, 16, 16, 16);
                fabTFS.setLayoutParams(params);
                toggle = !toggle;
                return true;
            }
        });
        fabTFS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTemplate(view);
            }
        });
        tvTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTable(view);
            }
        });
        tvField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectField(view);
            }
        });

        // Multi-line plain text with the first letter of each sentence capitalized.
        etSql.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // When the host ADatabase carries non-empty preset SQL it fills the editor; this setText
        // goes through the watcher, so the preset is colored. The cast requires the host to be an
        // ADatabase.
        if (getActivity() != null && ((ADatabase) getActivity()).defaultSql != null && !((ADatabase) getActivity()).defaultSql.isEmpty()) {
            EditText e = v.findViewById(R.id.etSql);
            e.setText(((ADatabase) getActivity()).defaultSql);
        }
        return v;
    }

    /**
     * Forwards the uri to the host only while one is attached as a listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }


    /**
     * These getters return null until onCreateView has run.
     */
    public EditText getEtSql() {
        return etSql;
    }

    public TextView getTvTable() {
        return tvTable;
    }

    public TextView getTvField() {
        return tvField;
    }

    /**
     * Shows a seven-entry menu whose position decides the action: 0 to 2 open a second list of
     * templates, 3 saves the text under a title, 4 formats it, 5 clears it and 6 recalls history.
     * Without an editor it shows the connection-closed message and returns.
     */
    public void selectTemplate(final View v) {
        if (getActivity() == null || getEtSql() == null) {
            if (getActivity().getCurrentFocus() != null)
                Snackbar.make(getActivity().getCurrentFocus(), getString(R.string.Connection_is_closed), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            else
                Toast.makeText(getActivity(), getString(R.string.Connection_is_closed), Toast.LENGTH_SHORT).show();
            return;
        }
        // The order of these strings fixes the which values handled by the switch below.
        final ArrayAdapter arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice, new String[]{
                getString(R.string.Patterns),
                getString(R.string.Table) + "." + getString(R.string.Field),
                getString(R.string.Other), getString(R.string.Save_SQL), getString(R.string.Format), getString(R.string.Clear),
                getString(R.string.History)
        });
        new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The menu closes before any follow-up dialog opens.
                        dialog.dismiss();
                        final ArrayAdapter arrayAdapter;
                        switch (which) {
                            case 0:
                                // Cases 0 to 2 only choose an adapter of Pattern.Template items;
                                // the shared dialog after the switch shows it.
                                arrayAdapter = Pattern.getPatterns(getActivity());
                                break;
                            case 1:
                                arrayAdapter = Pattern.getTF(getActivity());
                                break;
                            case 2:
                                arrayAdapter = Pattern.getWords(getActivity());
                                break;
                            case 3:
                                // Asks for a title, prefilled from the loaded ADatabase entry when
                                // there is one, and saves that title with the trimmed editor text
                                // through addSqlToList.
                                final EditText etCmt = new EditText(getActivity());
                                if (((ADatabase) getActivity()).loaded != null)
                                    etCmt.setText(((ADatabase) getActivity()).loaded.getTitle());
                                etCmt.setInputType(InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.Title)
                                        .setView(etCmt)
                                        .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                ((ADatabase) getActivity()).addSqlToList(new StoredSql.Sql(etCmt.getText().toString(), getEtSql().getText().toString().trim()));
                                                Toast.makeText(getActivity(), R.string.Has_been_saved, Toast.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                                // Cases 3 to 6 return so the template dialog after the switch is
                                // not shown.
                                return;
                            case 4:
                                // Formats by text substitution, not parsing: each rule below
                                // rewrites a space-padded keyword into an uppercase one on its own
                                // line.
                                String sql = getEtSql().getText().toString().trim();
                                // Comments are swapped for placeholders so that formatting leaves them intact
                                final Map<String, String> cmt = new HashMap<>();
                                // Here any "--" starts a comment, with or without a following
                                // space, and the match runs to the end of its line.
                                final Matcher m = java.util.regex.Pattern.compile("--.+").matcher(sql);
                                int i = 0;
                                while (m.find()) {
                                    final String comment = m.group();
                                    // The closing CMT keeps CMTCMT1 from matching the start of CMTCMT10
                                    final String key = "CMTCMT" + i + "CMT";
                                    // Every identical copy of this comment that ends its line is
                                    // swapped at once, but not a longer comment that starts the
                                    // same. A later duplicate match then finds nothing left to
                                    // replace.
                                    sql = sql.replaceAll("(?m)" + java.util.regex.Pattern.quote(comment) + "$", key);
                                    cmt.put(key, comment);
                                    i = i + 1;
                                }
                                // Newlines and runs of whitespace collapse to single spaces and
                                // the text is padded with one space on each side, so keywords at
                                // the very start or end still have the spaces the rules need.
                                // Example: "select a\nfrom   t" becomes " select a from t ", then
                                // " \nSELECT \na \nFROM \nt ", and after the final trim "SELECT
                                // \na \nFROM \nt". Placeholders hold no spaces, so no rule can
                                // touch a hidden comment.
                                sql = " " + sql.replaceAll("\n", " ").replaceAll("\\s{2,}", " ") + " ";
                                // Each rule needs spaces around its keyword; once rewritten, the
                                // keyword sits after a newline, so the same rule cannot match it
                                // again.
                                sql = java.util.regex.Pattern.compile(" from ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll(" \nFROM \n");
                                sql = java.util.regex.Pattern.compile(" select ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll(" \nSELECT \n");
                                // A subquery opened with a parenthesis gets its own line; the
                                // plain select rule above needs a space before select and so skips
                                // this form.
                                sql = java.util.regex.Pattern.compile("\\(select ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll(" \n(SELECT \n");
                                sql = java.util.regex.Pattern.compile(" where ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll(" \nWHERE \n");
                                // JJJJJ1 keeps the plain " join " rule from matching LEFT/RIGHT JOIN
                                sql = java.util.regex.Pattern.compile(" left\\s+join ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll(" \nLEFT JJJJJ1 ");
                                sql = java.util.regex.Pattern.compile(" right\\s+join ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll(" \nRIGHT JJJJJ1 ");
                                sql = java.util.regex.Pattern.compile(" join ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll(" \nJOIN ");
                                sql = java.util.regex.Pattern.compile(" group\\s+by ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll(" \nGROUP BY ");
                                sql = java.util.regex.Pattern.compile(" order\\s+by ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll(" \nORDER BY ");

                                // Replacements that begin with a newline instead of " \n" consume
                                // the space before the keyword.
                                sql = java.util.regex.Pattern.compile(" insert\\s+into ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll("\nINSERT INTO ");
                                sql = java.util.regex.Pattern.compile(" values ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll(" \nVALUES \n");

                                // The from rule has already run, so " delete from t " reads "
                                // delete \nFROM \nt " here; \s+ spans the inserted newline and the
                                // result is "\nDELETE FROM \nt ".
                                sql = java.util.regex.Pattern.compile(" delete\\s+from ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll("\nDELETE FROM ");
                                sql = java.util.regex.Pattern.compile(" update ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll("\nUPDATE ");
                                sql = java.util.regex.Pattern.compile(" set ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll(" \nSET \n");

                                sql = java.util.regex.Pattern.compile(" create\\s+table ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll("\nCREATE TABLE ");
                                sql = java.util.regex.Pattern.compile(" primary\\s+key ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll("\nPRIMARY KEY ");

                                sql = java.util.regex.Pattern.compile(" alter\\s+table ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll("\nALTER TABLE ");
                                sql = java.util.regex.Pattern.compile(" change\\s+column ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll(" \nCHANGE COLUMN \n");

                                sql = java.util.regex.Pattern.compile(" drop\\s+table ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll("\nDROP TABLE ");

                                sql = java.util.regex.Pattern.compile(" rename ", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(sql).replaceAll("\nRENAME ");

                                // Placeholders are distinct and none is a prefix of another, so
                                // the map's unordered iteration gives the same text in any order.
                                // Each comment goes back between line breaks, because the
                                // whitespace collapse removed the newline that ended it, and
                                // without one the SQL that follows would fall inside the comment.
                                for (String key : cmt.keySet())

                                    sql = sql.replace(key, " \n" + cmt.get(key) + " \n");
                                // The JOIN marker from the left and right join rules turns back
                                // into JOIN only now, after the plain join rule has run.
                                getEtSql().setText(sql.trim().replaceAll("JJJJJ1", "JOIN"));
                                Toast.makeText(getActivity(), R.string.Has_been_formatted, Toast.LENGTH_SHORT).show();
                                return;
                            case 5:
                                // Clearing also drops the loaded entry, so the next save no longer
                                // prefills its title.
                                getEtSql().setText("");
                                ((ADatabase) getActivity()).loaded = null;
                                return;
                            case 6:
                                // Lists MyConnection's history; a pick looks the entry up again by
                                // position, so the list must stay unchanged while the dialog is
                                // open.
                                final ArrayAdapter arrayAdapterH = new ArrayAdapter<StoredSql.Sql>(getActivity(), android.R.layout.select_dialog_singlechoice, MyConnection.get().getHistory());
                                new AlertDialog.Builder(getActivity())
                                        .setSingleChoiceItems(arrayAdapterH, -1, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getEtSql().setText(MyConnection.get().getHistory().get(which).getSql());
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                                return;
                            default:
                                arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice, new Pattern.Template[]{});
                        }
                        // The title follows the menu choice: 0 patterns, 1 table and field,
                        // otherwise the generic item title.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(which == 0 ? getString(R.string.Select_pattern) : which == 1 ? getString(R.string.Select_table_field) : getString(R.string.Select_item))
                                .setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Inserts the template's text at the caret, built from the
                                        // current table and field, either of which may be null;
                                        // the insert passes through the watcher and is colored.
                                        // Every adapter item must be a Pattern.Template for the
                                        // cast.
                                        getEtSql().getText().insert(getEtSql().getSelectionStart(), ((Pattern.Template) arrayAdapter.getItem(which)).getTemplate(selectedTable, selectedField));
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();


    }

    /**
     * Needs an open database in MyConnection. Picking a table shows its name in uppercase, resets
     * the field label and clears selectedField, since a field of the previous table no longer
     * belongs to it.
     */
    public void selectTable(View v) {
        if (MyConnection.get().getDb() == null) {
            Toast.makeText(getActivity(), R.string.Fail_to_open, Toast.LENGTH_SHORT).show();
            return;
        }
        final ArrayAdapter arrayAdapter = new ArrayAdapter<Table>(getActivity(), android.R.layout.select_dialog_singlechoice, MyConnection.get().getDb().getTableList());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Select_table)
                .setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getTvTable().setText(MyConnection.get().getDb().getTableList().get(which).getName().toUpperCase());
                        getTvField().setText(getString(R.string.Not_selected));
                        selectedTable = MyConnection.get().getDb().getTableList().get(which);
                        selectedField = null;
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Needs a table picked first; lists that table's fields, then stores the picked one and shows
     * its name in uppercase.
     */
    public void selectField(View v) {
        if (selectedTable == null) {
            Toast.makeText(getActivity(), R.string.Table_not_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        final ArrayAdapter arrayAdapter = new ArrayAdapter<Field>(getActivity(), android.R.layout.select_dialog_singlechoice, selectedTable.getFields());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Select_field)
                .setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getTvField().setText(selectedTable.getFields().get(which).getName().toUpperCase());
                        selectedField = selectedTable.getFields().get(which);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Checks for an editor and an open connection, then chooses how to execute the editor text.
     */
    public void run(final View view) {
        if (getActivity() == null || getEtSql() == null || MyConnection.get().getConnection() == null) {
            if (getActivity().getCurrentFocus() != null)
                Snackbar.make(getActivity().getCurrentFocus(), getString(R.string.Connection_is_closed), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            else
                Toast.makeText(getActivity(), getString(R.string.Connection_is_closed), Toast.LENGTH_SHORT).show();
            return;
        }
        final String sql = getEtSql().getText().toString();
        // Removing the first semicolon and still finding one means two or more in all: "select 1;"
        // runs directly, while "select 1; select 2;" asks whether to run it as a script. The word
        // delimiter, in any case, also asks.
        if (sql.replaceFirst(";", "").contains(";") || sql.toLowerCase().contains("delimiter")) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.Running_choice).setMessage(R.string.Run_SQL_as_script)
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            new ExecuteScript(getActivity(), null, getString(R.string.In_process) + "...").execute(MyConnection.get().getConnection(), sql);
                            dialog.dismiss();
                        }
                    }).setNeutralButton(R.string.As_simple_SQL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Same choice as below, taken when the user declines the script run and the
                    // text is treated as one statement.
                    if (sql.toLowerCase().trim().replace("(", "").trim().startsWith("select") || sql.toLowerCase().trim().replace("(", "").trim().startsWith("show")) {
                        new ExecuteQuery(getActivity(), null, getString(R.string.Select_is_running)).execute(MyConnection.get().getConnection(), sql, Uses.FETCH_LIMIT, 0);
                    } else {
                        new ExecuteUDE(getActivity(), null, getString(R.string.In_process) + "...").execute(MyConnection.get().getConnection(), sql);
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).show();
            return;
        }
        // After lowercasing, trimming and removing every open parenthesis, text starting with
        // select or show is a query, so "(SELECT a FROM t)" qualifies; anything else, such as
        // insert or with, goes to ExecuteUDE. A query asks for Uses.FETCH_LIMIT rows from offset
        // 0.
        if (sql.toLowerCase().trim().replace("(", "").trim().startsWith("select") || sql.toLowerCase().trim().replace("(", "").trim().startsWith("show")) {
            new ExecuteQuery(getActivity(), null, getString(R.string.Select_is_running)).execute(MyConnection.get().getConnection(), sql, Uses.FETCH_LIMIT, 0);
        } else {
            new ExecuteUDE(getActivity(), null, getString(R.string.In_process) + "...").execute(MyConnection.get().getConnection(), sql);
        }
    }

    /**
     * The query as ExecuteQuery and AResultSet run it: "limit" and "offset" added where it has
     * no limit of its own.
     */
    static String addPaging(String sql, int limit, int offset) {
        String sql2 = sql.trim();

        // Show statements come back trimmed and otherwise unchanged; paging is appended only to
        // other text.
        if (!sql.toLowerCase().trim().replace("(", "").trim().startsWith("show")) {
            // One trailing semicolon is dropped so the appended clause lands inside the statement.
            if (sql2.endsWith(";"))
                sql2 = sql2.substring(0, sql2.length() - 1);

            // Append paging only if the tail of the query has no LIMIT of its own
            final java.util.regex.Pattern patternLimit = java.util.regex.Pattern.compile("(limit|LIMIT)\\s+\\d+");
            // Only the last 20 characters, or the whole text if shorter, are searched, and only
            // for all-lowercase or all-uppercase limit followed by a number. "select * from t
            // limit 5;" keeps its own limit, while "select * from t" with limit 100 and offset 0
            // becomes "select * from t limit 100 offset 0".
            Matcher mtchLimit = patternLimit.matcher(sql2.substring(sql2.length() - (sql2.length() <= 20 ? sql2.length() : 20)));
            if (!mtchLimit.find()) {
                sql2 = sql2 + " limit " + limit + " offset " + offset;
            }
        }
        return sql2;
    }

    /**
     * Runs the text as a script through ScriptRunner2 off the UI thread. Takes the Connection and
     * the SQL as arguments 0 and 1 and returns true or the exception that stopped the script,
     * which onPostExecute turns into a done or error dialog.
     */
    private class ExecuteScript extends AsyncTask {

        private ProgressDialog dialog;

        /**
         * The progress dialog is built here on the given activity and shown in onPreExecute on the
         * UI thread; a null or empty message or title is left unset.
         */
        public ExecuteScript(Activity activity, String title, String msg) {
            dialog = new ProgressDialog(activity);
            if (msg != null && !msg.isEmpty())
                dialog.setMessage(msg);
            if (title != null && !title.isEmpty())
                dialog.setTitle(title);
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected Object doInBackground(Object... args) {
            final Connection conn = (Connection) args[0];
            final String sql = (String) args[1];
            ScriptRunner2 script = new ScriptRunner2(conn);
            try {
                script.runScript(new StringReader(sql));

            } catch (Exception ex) {
                return ex;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Dismissing is skipped once the activity is gone or finishing, and an
            // IllegalArgumentException from dismiss, thrown for a dialog whose window is no longer
            // attached, is ignored.
            if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException ex) {
                }
            }
            // Results are told apart by type: an Exception shows its message in an error dialog,
            // and the Boolean from a completed script shows a success dialog.
            if (result != null && result instanceof Exception) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Unsuccessful)
                            .setMessage(((Exception) result).getLocalizedMessage())
                            .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return;
            }
            if (result != null && result instanceof Boolean) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Done)
                            .setMessage(R.string.Script_completed_successfully)
                            .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                return;
            }
            // Any other result type only gets a snackbar, and only when some view has focus.
            if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                Snackbar.make(getActivity().getCurrentFocus(), "Unexpected situation", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }


    /**
     * Runs one non-query statement off the UI thread with the Connection and SQL as arguments 0
     * and 1. It returns an Integer row count, a Boolean from execute, or the SQLException, and
     * records text that ran without error in the history.
     */
    private class ExecuteUDE extends AsyncTask {

        private ProgressDialog dialog;

        public ExecuteUDE(Activity activity, String title, String msg) {
            dialog = new ProgressDialog(activity);
            if (msg != null && !msg.isEmpty())
                dialog.setMessage(msg);
            if (title != null && !title.isEmpty())
                dialog.setTitle(title);
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected Object doInBackground(Object... args) {
            try {
                final Connection conn = (Connection) args[0];
                String sql2 = (String) args[1];

                final Statement st = conn.createStatement();

                Object res;
                // Text containing update anywhere, in any case, goes through executeUpdate and
                // yields a count; everything else goes through execute, whose true means the first
                // result was a result set.
                if (sql2.toLowerCase().indexOf("update") != -1)
                    res = st.executeUpdate(sql2);
                else
                    res = st.execute(sql2);
                st.close();

                // The history title is the text with newlines turned to spaces, cut to 128
                // characters; the swap keeps the length, so the cut stays in range.
                MyConnection.get().addHistory(new StoredSql.Sql(sql2.length() > 128 ? (sql2.replaceAll("\n", " ").substring(0, 128)) : sql2.replaceAll("\n", " "), sql2.trim()));
                return res;
            } catch (SQLException e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException ex) {
                }
            }
            if (result != null && result instanceof Exception) {

                if (getActivity() != null && !getActivity().isFinishing()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Unsuccessful)
                            .setMessage(((Exception) result).getLocalizedMessage())
                            .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return;
            }
            // An Integer is the row count from executeUpdate, shown with its message.
            if (result != null && result instanceof Integer) {

                if (getActivity() != null && !getActivity().isFinishing()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Done)
                            .setMessage(result + " " + getString(R.string.records_was_updated))
                            .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                return;
            }
            if (result != null && result instanceof Boolean) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Done)
                            .setMessage(((Boolean) result) ? getString(R.string.Type_of_query_mismatched) : getString(R.string.Everything_must_be_fine))
                            .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                return;
            }
            if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                Snackbar.make(getActivity().getCurrentFocus(), "Unexpected situation", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }

    /**
     * Runs a select or show with paging off the UI thread. Arguments are the Connection, the SQL,
     * and the limit and offset as Integers; it returns the open ResultSet or the SQLException. On
     * success the set is handed to MyConnection and AResultSet is started.
     */
    private class ExecuteQuery extends AsyncTask {

        private ProgressDialog dialog;

        public ExecuteQuery(Activity activity, String title, String msg) {
            dialog = new ProgressDialog(activity);
            if (msg != null && !msg.isEmpty())
                dialog.setMessage(msg);
            if (title != null && !title.isEmpty())
                dialog.setTitle(title);
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected Object doInBackground(Object... args) {
            try {
                final Connection conn = (Connection) args[0];
                String sql = (String) args[1];

                // The Integer arguments unbox through the int casts; run passes Uses.FETCH_LIMIT
                // and 0.
                int limit = (int) args[2];
                int offset = (int) args[3];

                final String sql2 = addPaging(sql, limit, offset);

                // Forward-only and read-only. The statement stays open because its result set
                // outlives this task; it is closed when the next query result replaces the set in
                // MyConnection.
                final Statement st = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                st.setFetchSize(Uses.FETCH_LIMIT);

                final ResultSet rs = st.executeQuery(sql2);
                rs.setFetchSize(Uses.FETCH_LIMIT);
                // MyConnection keeps the text as typed, without the paging clause that addPaging
                // added.
                MyConnection.get().setSql(sql);

                // The history title is the text with newlines flattened, cut to 64 characters.
                MyConnection.get().addHistory(new StoredSql.Sql(sql.length() > 64 ? (sql.replaceAll("\n", " ").substring(0, 64)) : sql.replaceAll("\n", " "), sql.trim()));
                return rs;
            } catch (SQLException e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
            if (result != null && result instanceof Exception) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Unsuccessful)
                            .setMessage(((Exception) result).getLocalizedMessage())
                            .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return;
            }
            if (result != null && result instanceof ResultSet) {
                try {
                    // The previous result set is closed with its statement before it is replaced,
                    // so MyConnection holds one open set. A failed close is only logged, and the
                    // new set is stored anyway.
                    final ResultSet r = MyConnection.get().getResultSet();
                    if (r != null && !r.isClosed()) {
                        r.getStatement().close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                MyConnection.get().setResultSet((ResultSet) result);
                // The offset matches the first page that run requested.
                MyConnection.get().setOffset(0);
                // With the screen left, the result set waits in MyConnection and is not shown
                if (getActivity() == null)
                    return;
                Intent intent = new Intent(getActivity(), AResultSet.class);
                // The intent carries no extras; the result set was just stored in MyConnection.
                startActivityForResult(intent, 4);
                return;
            }

            if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                Snackbar.make(getActivity().getCurrentFocus(), "Unexpected situation", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }
}
