/*
 * A selection screen that shows either the game names or the board styles, chosen by the
 * LISTA_TYPE int extra, and returns the tapped row's index to the caller. A tap stores the
 * position under LISTA_RESULT with RESULT_OK and closes the screen. The cancel button closes it
 * with RESULT_CANCELED and no data.
 */
package com.evretia.boardgames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class Lista extends Activity {
    public static final String LISTA_TYPE = "ListaType";
    public static final String LISTA_RESULT = "Result";
    public static final int LISTA_GAMES = 1;
    public static final int LISTA_BOARDS = 2;

    /**
     * These values equal the row positions of the games list, because the array on the games
     * branch uses this same order.
     */
    public static final int CHESS = 0;
    public static final int DAMA = 1;
    public static final int CORNERS = 2;
    public static final int OTHELLO = 3;

    /**
     * These values equal the row positions of the boards list, whose array is built in this order.
     */
    public static final int BIANCONERO = 0;
    public static final int NEROBIANCO = 1;
    public static final int BIANCO = 2;

    String list_items[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        // Stays 0 when the intent has no extras; getInt also yields 0 when the key is absent.
        int intent_type = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent_type = extras.getInt(LISTA_TYPE);
        }

        if (intent_type == LISTA_GAMES) {
            list_items = new String[]{getString(R.string.chess), getString(R.string.dama), getString(R.string.corners), getString(R.string.othello)};
        } else if (intent_type == LISTA_BOARDS) {
            list_items = new String[]{getString(R.string.bianconero), getString(R.string.nerobianco), getString(R.string.bianco)};
        }
        // With type 0 no adapter is attached, so the list is empty and only cancel can close the
        // screen.
        if (intent_type != 0) {
            final ArrayAdapter<String> listArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list_items);
            ListView list = (ListView) findViewById(R.id.listView);
            list.setAdapter(listArrayAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    Intent i = new Intent();
                    // The position is the index into list_items. Tapping the third game row
                    // returns 2, which is CORNERS.
                    i.putExtra(LISTA_RESULT, position);
                    setResult(Activity.RESULT_OK, i);
                    Lista.this.finish();
                }
            });
        }

        Button button= (Button)findViewById(R.id.cancelBtn);
        button.setOnClickListener(new View.OnClickListener()    {
            @Override
            public void onClick(View v) {
                // No result intent is attached, so the caller gets no LISTA_RESULT on cancel.
                setResult(Activity.RESULT_CANCELED);
                Lista.this.finish();
            }
        });
    }
}
