/*
 * Turns the screen into a board whose pieces are moved by hand, with two game clocks. The activity
 * holds the shared state, MyView draws it and turns touches into edits, and CounterClass counts
 * the clocks down. Pieces are dragged from a tray or from a cell and written into the 8 by 8 board
 * array on release. Menu items start Lista pickers whose results, handled in onActivityResult, lay
 * out a starting position or change the square pattern. A long press on a clock starts SetTimer,
 * whose result sets that clock, and changes are shown by invalidating the view, which redraws
 * everything from the fields.
 */
package com.evretia.boardgames;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

/**
 * Owns every field that MyView draws and edits and that CounterClass counts down; the inner
 * classes read and write these fields directly.
 */
public class MainActivity extends AppCompatActivity
{
//-----------------------------------------------------------------------
    static final int WHITE = 1;
    /**
     * BLACK and the WHITE above are the values Choice takes while a piece is dragged; the board
     * array does not use them and marks colour with a 10 or 20 offset instead.
     */
    static final int BLACK = 0;
    /**
     * Codes stored in tastoTocco to remember which of the three boxes under the board a press
     * started on; zero means no box is pending.
     */
    static final int TIMERBIANCO = 1;
    static final int TIMERNERO   = 2;
    static final int TIMERSWAP   = 3;
    /**
     * Request codes for SetTimer, which returns a TIME extra in milliseconds for the white or the
     * black clock.
     */
    public static final int ACTIVITY_BIANCO = 1;
    public static final int ACTIVITY_NERO   = 2;
    /**
     * Request codes for the two Lista pickers; both answer with an int under Lista.LISTA_RESULT.
     */
    private static final int ACTIVITY_LISTA_GAMES  = 3;
    private static final int ACTIVITY_LISTA_BOARDS = 4;

    /**
     * Values of scacchiera: alternating squares with a light top-left square, alternating with a
     * dark top-left square, or all light squares with drawn grid lines.
     */
    private static final int BOARD_BIANCANERA = 0;
    private static final int BOARD_NERABIANCA = 1;
    private static final int BOARD_BIANCA     = 2;

    /**
     * PRO_VERSION picks the credits text in showAbout; GOOGLE_LIC gates the store links in
     * btnRateAppOnClick, which does nothing when it is false.
     */
    public static boolean  PRO_VERSION = false;      // true if pro version
    public static boolean  GOOGLE_LIC = true;        // true if google license
//-----------------------------------------------------------------------

    boolean  bMove;
    /**
     * bMove is true from a pickup until the finger lifts; bShow draws the two piece trays and lets
     * pieces be taken from them.
     */
    boolean  bShow;
    /**
     * bSwap puts black's tray on top and white's at the bottom; the swap menu item also turns the
     * board round so the pieces follow.
     */
    boolean  bSwap;
    /**
     * The bMirror flags draw that colour's pieces from the vertically flipped strip;
     * tWhiteMirrored and tBlackMirrored turn that clock's text 180 degrees.
     */
    boolean  bMirrorWhite;
    boolean  bMirrorBlack;
    boolean  tWhiteMirrored;
    boolean  tBlackMirrored;
    /**
     * bWhiteCounting picks which clock onTick decrements and which one is shown in red.
     * bTimerStarted is cleared when a clock runs out. bTimerPaused means the countdown is
     * cancelled but can be restarted from the swap box.
     */
    boolean  bWhiteCounting;
    boolean  bTimerStarted;
    boolean  bTimerPaused;

    /**
     * Choice is the colour and Piece the strip slice, 0 to 7, of the piece being dragged; dstX and
     * dstY are the last board cell hit.
     */
    int Choice;
    int Piece;
    int dstX,dstY;
    /**
     * Indexed [column][row], with row 0 at the top. 0 is empty, 10 plus a slice is a white piece
     * and 20 plus a slice is a black one.
     */
    int [][] board;

    /**
     * Remaining time per clock in milliseconds, plus the formatted text MyView draws; each change
     * to a time is followed by refreshing its string.
     */
    long timeWhite;
    long timeBlack;
    String strTimeWhite;
    String strTimeBlack;

    /**
     * timeTocco is when a press began on a timer box and timeTocco2 the time of a later move or
     * lift; their difference tells a tap from a long press.
     */
    long timeTocco;
    long timeTocco2;
    int tastoTocco;

    /**
     * Null until the swap box first starts the clocks. onActivityResult only touches it when
     * bTimerStarted is set, and that flag is set only together with creating it.
     */
    CounterClass timer = null;

    /**
     * Board pattern, one of the BOARD_ constants; changed by the games and boards pickers.
     */
    int scacchiera;

    View myView;

//-----------------------------------------------------------------------
    public MainActivity()
    {
        // Starting state: no drag, trays shown, white tray on top, nothing mirrored, and clocks
        // stopped at zero with white set to count first.
        bMove           = false;
        bShow           = true;
        bSwap           = false;
        bMirrorWhite    = false;
        bMirrorBlack    = false;
        tWhiteMirrored  = false;
        tBlackMirrored  = false;
        bWhiteCounting  = true;
        bTimerStarted   = false;
        bTimerPaused    = false;

        board = new int[8][8];

        timeWhite = 0;
        timeBlack = 0;
        strTimeWhite = "0:00:00";
        strTimeBlack = "0:00:00";

        timeTocco = 0;
        timeTocco2 = 0;
        tastoTocco = 0;

        scacchiera = BOARD_BIANCANERA;
    }
//-----------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The whole screen is one custom view that both draws the game and handles touches.
        myView = new MyView(this);
        setContentView(myView);
    }
//-----------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        // The countdown would go on holding this activity, so it stops with it.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
//-----------------------------------------------------------------------
    protected void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
        // Handles four request codes: the two clock setters, the games picker that lays out a
        // starting position, and the boards picker that only changes the square pattern.
        super.onActivityResult(requestCode, resultCode, intent);

        // The TIME extra replaces the white clock outright, and its string is refreshed at once so
        // the next draw shows it.
        if(requestCode == ACTIVITY_BIANCO && resultCode == RESULT_OK && intent.getExtras().containsKey("TIME"))
        {
            timeWhite = intent.getLongExtra("TIME",0);
            strTimeWhite = MillisToString(timeWhite);
            myView.invalidate();
        }

        if(requestCode == ACTIVITY_NERO && resultCode == RESULT_OK && intent.getExtras().containsKey("TIME"))
        {
            timeBlack = intent.getLongExtra("TIME",0);
            strTimeBlack = MillisToString(timeBlack);
            myView.invalidate();
        }

        // A started timer is rebuilt for the new sum of both clocks, so it does not finish early.
        if((requestCode == ACTIVITY_BIANCO || requestCode == ACTIVITY_NERO) && resultCode == RESULT_OK && bTimerStarted)
        {
            // Each tick removes 1000 ms from only one clock, so a countdown of white plus black
            // lasts long enough for both; e.g. 300000 and 300000 give 600000 ms. When paused, the
            // new timer is kept unstarted and the swap box starts it later.
            timer.cancel();
            timer = new CounterClass((timeWhite + timeBlack) , 1000);
            if (!bTimerPaused) timer.start();
        }

        if(requestCode == ACTIVITY_LISTA_GAMES && resultCode == RESULT_OK)
        {
            int Result = 0;

            if (intent.getExtras().containsKey(Lista.LISTA_RESULT)) Result = intent.getIntExtra(Lista.LISTA_RESULT, 0);

            // Every layout starts from an empty board, so pieces from the previous one are cleared
            // first; a result that matches no game leaves the board cleared.
            for (int i=0; i<8; i++)
                for (int j=0; j<8; j++) board[j][i] = 0;

            if (Result == Lista.DAMA) //Draughts
            {
                scacchiera = BOARD_NERABIANCA;
                // i runs 0, 2, 4, 6, so each row gets four pieces on alternate columns, shifted by
                // one on odd rows. White (16, slice 6) fills rows 0 to 2 and black (26) fills rows
                // 5 to 7, twelve pieces each.
                for (int i=0; i<7; i+=2) board[i][0] = 16;
                for (int i=0; i<7; i+=2) board[i+1][1] = 16;
                for (int i=0; i<7; i+=2) board[i][2] = 16;
                for (int i=0; i<7; i+=2) board[i+1][5] = 26;
                for (int i=0; i<7; i+=2) board[i][6] = 26;
                for (int i=0; i<7; i+=2) board[i+1][7] = 26;
                myView.invalidate();
            } else if (Result == Lista.CHESS) //Chess
            {
                scacchiera = BOARD_BIANCANERA;
                // Row 0 gets white slices 3, 1, 2, 5, 4, 2, 1, 3 across the columns and row 1 gets
                // slice 0 throughout; rows 7 and 6 repeat this in black.
                board[0][0] = 13;
                board[1][0] = 11;
                board[2][0] = 12;
                board[3][0] = 15;
                board[4][0] = 14;
                board[5][0] = 12;
                board[6][0] = 11;
                board[7][0] = 13;

                for (int i=0; i<8; i++) board[i][1] = 10;
    //------------------------------------------------------------
                board[0][7] = 23;
                board[1][7] = 21;
                board[2][7] = 22;
                board[3][7] = 25;
                board[4][7] = 24;
                board[5][7] = 22;
                board[6][7] = 21;
                board[7][7] = 23;

                for (int i=0; i<8; i++) board[i][6] = 20;
                myView.invalidate();
            }
            else if (Result == Lista.CORNERS) //Corners
            {
                // Black (26) fills columns 0 to 3 of rows 5 to 7 and white (16) fills columns 4 to
                // 7 of rows 0 to 2, twelve pieces each in opposite corners.
                scacchiera = BOARD_BIANCANERA;
                for (int j=5; j<8; j++)
                    for (int i=0; i<4; i++) board[i][j] = 26;


                for (int j=0; j<3; j++)
                    for (int i=4; i<8; i++) board[i][j] = 16;
                myView.invalidate();

            }
            else if (Result == Lista.OTHELLO) //Reversi
            {
                // Four pieces on the central cells, with same colours on a diagonal: white on
                // (3,3) and (4,4), black on (3,4) and (4,3).
                scacchiera = BOARD_BIANCA;
                board[3][3] = 16;
                board[4][4] = 16;
                board[3][4] = 26;
                board[4][3] = 26;
                myView.invalidate();

            }

        }

        if(requestCode == ACTIVITY_LISTA_BOARDS && resultCode == RESULT_OK)
        {
            int Result = 0;
            if (intent.getExtras().containsKey(Lista.LISTA_RESULT)) Result = intent.getIntExtra(Lista.LISTA_RESULT, 0);

            // Only the square pattern changes; pieces stay where they are.
            if (Result == Lista.BIANCONERO) scacchiera = BOARD_BIANCANERA;
            else if (Result == Lista.NEROBIANCO) scacchiera = BOARD_NERABIANCA;
            else if (Result == Lista.BIANCO) scacchiera = BOARD_BIANCA;
            myView.invalidate();

        }
    }


//-----------------------------------------------------------------------
    public String MillisToString(long millis)
    {
        // Splits millis into hours, leftover minutes and leftover seconds, dropping any part below
        // a second. E.g. 3725000 gives 1 hour, 62 minus 60 = 2 minutes and 3725 minus 3720 = 5
        // seconds, so 1:02:05.
        long mstohr = TimeUnit.MILLISECONDS.toHours(millis);
        long mstomn = TimeUnit.MILLISECONDS.toMinutes(millis);

        String hms = String.format("%1d:%02d:%02d",
                mstohr,
                mstomn - TimeUnit.HOURS.toMinutes(mstohr),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(mstomn));
        return hms;
    }
//-----------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
//-----------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_arrange)
        {
            // The chosen layout comes back in onActivityResult under ACTIVITY_LISTA_GAMES.
            Intent i = new Intent(this, Lista.class);
            i.putExtra(Lista.LISTA_TYPE, Lista.LISTA_GAMES);
            startActivityForResult(i, ACTIVITY_LISTA_GAMES);

            return true;
        }

        if (id == R.id.action_boards)
        {
            Intent i = new Intent(this, Lista.class);
            i.putExtra(Lista.LISTA_TYPE, Lista.LISTA_BOARDS);
            startActivityForResult(i, ACTIVITY_LISTA_BOARDS);

            return true;
        }

        if (id == R.id.action_swap)
        {
            // Swapping changes which tray is on top and also turns the board 180 degrees, so each
            // side's pieces stay next to its own tray.
            if (bSwap) bSwap = false;
            else bSwap = true;

            // Rows 0 to 3 each pair with a row from 7 down to 4, so every cell is exchanged with
            // its opposite exactly once, e.g. (0,0) with (7,7) and (2,1) with (5,6). Looping over
            // all eight rows would swap each pair back.
            for (int j=0; j<4; j++)
                for (int i=0; i<8; i++)
                {
                    int tmp = board[i][j];
                    board[i][j] = board[7-i][7-j];
                    board[7-i][7-j] = tmp;
                }

            myView.invalidate();
            return true;
        }

        if (id == R.id.action_show_hide)
        {
            if (bShow) bShow = false;
            else bShow = true;

            myView.invalidate();
            return true;
        }

        if (id == R.id.action_mirror)
        {
            // Cancel does nothing. The other two buttons each toggle one colour's flipped drawing,
            // so picking white twice restores it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.mirror).setTitle(getString(R.string.select));
            builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setNeutralButton(getString(R.string.white), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if (bMirrorWhite)
                        bMirrorWhite = false;
                    else
                        bMirrorWhite = true;

                    myView.invalidate();
                }
            });
            builder.setPositiveButton(getString(R.string.black), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if (bMirrorBlack)
                        bMirrorBlack = false;
                    else
                        bMirrorBlack = true;

                    myView.invalidate();
                }
            });

            builder.show();
            return true;
        }

        if (id == R.id.action_about)
        {
            showAbout();
            return true;
        }

        if (id == R.id.action_pause)
        {
            // Pausing only cancels the countdown: the clock values stay, and the swap box restarts
            // it. The item is ignored when the clocks are not started or are already paused.
            if(bTimerStarted && (timer != null) && (!bTimerPaused))
            {
                timer.cancel();
                bTimerPaused = true;
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
//-----------------------------------------------------------------------
    private void pro_only_dialog()
    {
        // The positive button leads to the store page through btnRateAppOnClick; Cancel just
        // closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.dialog_pro_only).setTitle(R.string.dialog_pro_only_titolo);

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // User cancelled the dialog
            }
        });

        builder.setPositiveButton(R.string.Buy_pro, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // User clicked OK button
                btnRateAppOnClick();
            }
        });

        builder.show();
    }
//-------------------------------------------------------
// Start Activity If Present
//-------------------------------------------------------
    private boolean MyStartActivity(Intent aIntent)
    {
        // Returns false instead of throwing when no installed app can handle the intent, so
        // callers can try another target.
        try
        {
            startActivity(aIntent);
            return true;
        } catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

//-------------------------------------------------------
// Rate This Application
//-------------------------------------------------------
    private void btnRateAppOnClick()
    {

        // Tries the store app's scheme first, then a web page for the same app, then shows a toast
        // if neither opens.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (GOOGLE_LIC)
        {
            intent.setData(Uri.parse("market://details?id=com.evretia.boardgames"));
            if (!MyStartActivity(intent))
            {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.evretia.boardgames"));
                if (!MyStartActivity(intent))
                {
                    Toast.makeText(this, R.string.no_market_app, Toast.LENGTH_LONG).show();
                }
            }
        }

    }
//-----------------------------------------------------------------------
    protected void showAbout()
    {
        // Inflate the about message contents
        View messageView = getLayoutInflater().inflate(R.layout.about, null, false);

        TextView textView = (TextView) messageView.findViewById(R.id.about_version);

        textView.setText("Ver. ");
        textView.append("1.4");
        textView.append(" (");
        textView.append(String.valueOf(5));
        textView.append(") by Alex");

        TextView textView2 = (TextView) messageView.findViewById(R.id.about_credits);

        // The credits text depends on the PRO_VERSION flag.
        if (PRO_VERSION) textView2.setText(R.string.app_credits_pro);
        else textView2.setText(R.string.app_credits);

        // Force the credits text to use its default color
        int defaultColor = textView2.getTextColors().getDefaultColor();

        textView2.setTextColor(defaultColor);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setView(messageView);

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // I do nothing!
            }
        });

        // The positive button opens the same store page as the pro-only dialog.
        builder.setPositiveButton(R.string.give5stars, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                btnRateAppOnClick();
            }
        });

        builder.create();
        builder.show();
    }
//========================================================================
    public class MyView extends View
    {
        /**
         * Layout is designed in a 480 by 678 unit space: a 60-unit tray on top, eight 60-unit
         * board rows from 60 to 540, a tray from 540 to 600, and timer boxes from 610 to 670.
         * Everything is multiplied by xR and yR when drawn.
         */
        static final int XDIM = 480;
        static final int YDIM = 678;

        Paint paint = new Paint();

        //--------------------
        Bitmap bmBianca;
        Bitmap bmNera;
        /**
         * bmBianchi and bmNeri are strips holding eight piece images side by side, one per 60-unit
         * slice, and the Inv versions are flipped top to bottom. Names ending in S are copies
         * scaled to the screen.
         */
        Bitmap bmBianchi;
        Bitmap bmNeri;
        Bitmap bmBianchiInv;
        Bitmap bmNeriInv;

        Bitmap bmBiancaS;
        Bitmap bmNeraS;
        Bitmap bmBianchiS;
        Bitmap bmNeriS;
        Bitmap bmBianchiInvS;
        Bitmap bmNeriInvS;
        //--------------------
        int iMoveX=0;
        /**
         * Top-left pixel of the dragged piece, kept 30 units up and left of the finger so the
         * piece is centred under it.
         */
        int iMoveY=0;

        /**
         * Set once the first draw has measured the canvas and built the scaled bitmaps; touch
         * handling reads xR and yR from that measurement.
         */
        boolean bDimXY = false;
        int xD,yD;
        float xR,yR;

        public MyView(Context context)
        {
            super(context);

            // inScaled false keeps the images at their stored pixel size whatever the screen
            // density, because onDraw scales them itself.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inScaled = false;

            bmBianca = BitmapFactory.decodeResource(getResources(), R.drawable.tale_bianca_60, opt);
            bmNera = BitmapFactory.decodeResource(getResources(), R.drawable.tale_nera_60, opt);

            bmBianchi = BitmapFactory.decodeResource(getResources(), R.drawable.media_white_60, opt);
            bmNeri    = BitmapFactory.decodeResource(getResources(), R.drawable.media_black_60, opt);

            Matrix matrix = new Matrix();
            // A y scale of -1 turns each strip upside down; createBitmap applies it to make the
            // Inv copies.
            matrix.preScale(1.0f, -1.0f);

            bmBianchiInv = Bitmap.createBitmap(bmBianchi, 0, 0, bmBianchi.getWidth(), bmBianchi.getHeight(), matrix, true);
            bmNeriInv    = Bitmap.createBitmap(bmNeri, 0,    0, bmNeri.getWidth(),    bmNeri.getHeight(),    matrix, true);

        }

//.............................................................
        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            // Scale factors are computed only on the first draw. E.g. a 1080 by 1920 canvas gives
            // xR 2.25 and yR about 2.83, so a 60-unit square becomes 135 by 169 pixels.
            if (!bDimXY)
            {
                bDimXY = true;

                xD = canvas.getWidth();
                yD = canvas.getHeight();

                xR = (float)xD / (float)XDIM;
                yR = (float)yD / (float)YDIM;

                bmBiancaS        = Bitmap.createScaledBitmap(bmBianca, (int) (60 * xR), (int) (60 * yR), true);
                bmNeraS          = Bitmap.createScaledBitmap(bmNera, (int) (60 * xR), (int) (60 * yR), true);

                // Strips are scaled to the full 480-unit width and one row high, so slice k starts
                // at k*60*xR.
                bmBianchiS       = Bitmap.createScaledBitmap(bmBianchi, (int)(XDIM * xR), (int)(60 * yR), true);
                bmNeriS          = Bitmap.createScaledBitmap(bmNeri, (int) (XDIM * xR), (int) (60 * yR), true);

                bmBianchiInvS    = Bitmap.createScaledBitmap(bmBianchiInv, (int)(XDIM * xR), (int)(60 * yR), true);
                bmNeriInvS       = Bitmap.createScaledBitmap(bmNeriInv, (int)(XDIM * xR), (int)(60 * yR), true);
            }

//*********************************************************
            if(scacchiera == BOARD_BIANCANERA)
            {
                // Each pass draws a 2 by 2 block of 60-unit squares, so four by four passes cover
                // the 8 by 8 board starting at y 60, with a light top-left square.
                for (int y = 0; y < 4; y++)
                    for (int x = 0; x < 4; x++)
                    {
                        canvas.drawBitmap(bmBiancaS, x * 120 * xR, (y * 120 + 60) * yR, null);
                        canvas.drawBitmap(bmNeraS, (x * 120 + 60) * xR, (y * 120 + 60) * yR, null);
                        canvas.drawBitmap(bmNeraS, x * 120 * xR, (y * 120 + 120) * yR, null);
                        canvas.drawBitmap(bmBiancaS, (x * 120 + 60) * xR, (y * 120 + 120) * yR, null);
                    }
            } else
            if(scacchiera == BOARD_NERABIANCA)
            {
                // Same blocks with the colours exchanged, so the top-left square is dark.
                for (int y = 0; y < 4; y++)
                    for (int x = 0; x < 4; x++)
                    {
                        canvas.drawBitmap(bmNeraS,   x*120*xR, (y*120+60) * yR, null);
                        canvas.drawBitmap(bmBiancaS, (x*120+60)*xR, (y*120+60) * yR, null);
                        canvas.drawBitmap(bmBiancaS, x*120*xR, (y*120+120) * yR, null);
                        canvas.drawBitmap(bmNeraS,   (x*120+60)*xR, (y*120+120) * yR, null);
                    }
            }
            else
            if(scacchiera == BOARD_BIANCA)
            {
                for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++) canvas.drawBitmap(bmBiancaS, x*60*xR, (y*60+60) * yR, null);

                // Seven inner lines each way split the plain board into cells; the outer edges
                // come from the lines drawn after the trays.
                for (int x = 1; x<8; x++)
                {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.BLACK);
                    canvas.drawLine(0, yR*(x*60+60), xR*XDIM, yR*(x*60+60), paint);
                    canvas.drawLine(xR*(x*60), yR*60, xR*(x*60), yR*(YDIM-138), paint);
                }

            }
//*********************************************************

            float yBianchi,yNeri;

            //Mostra i pezzi
            if (bShow)
            {
                // With bSwap, white's tray moves to the bottom band at 540 units and black's tray
                // moves to the top.
                if (bSwap)
                {
                    yBianchi = yR * (YDIM-138);
                    yNeri    = 0;
                } else
                {
                    yBianchi = 0;
                    yNeri    = yR * (YDIM-138);
                }

                //le partenze..........................
                if (bMirrorWhite) canvas.drawBitmap(bmBianchiInvS, 0, yBianchi, null); else canvas.drawBitmap(bmBianchiS, 0, yBianchi, null);

                if (bMirrorBlack) canvas.drawBitmap(bmNeriInvS, 0, yNeri, null);       else canvas.drawBitmap(bmNeriS, 0, yNeri, null);
                //.....................................
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            // Border lines between the top tray and the board, and between the board and the
            // bottom tray.
            canvas.drawLine(0, yR*60, xR*XDIM, yR*60, paint);
            canvas.drawLine(0, yR*(YDIM-138), xR*XDIM, yR*(YDIM-138), paint);
            //...............................................................

        //...............................................................

            //I pezzi posizionati
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8;x++)
                {
                    // Values 20 and up are black and 10 to 19 are white; the remainder picks the
                    // strip slice. E.g. 23 takes black slice 3, source x from 180*xR to 240*xR,
                    // drawn into its cell's 60-unit square.
                    if (board[x][y] >= 20)
                    { //nera
                        int col = board[x][y] - 20;
                        Rect src = new Rect((int) (col * XDIM/8 * xR), 0, (int) ((col * XDIM/8 + XDIM/8) * xR), (int) (60 * yR));
                        Rect dst = new Rect((int) (x * XDIM/8 * xR), (int) ((y * XDIM/8 + 60) * yR), (int) ((x * XDIM/8 + XDIM/8) * xR), (int) ((y * XDIM/8 + 120) * yR));
                        if (bMirrorBlack) canvas.drawBitmap(bmNeriInvS, src, dst, null); else canvas.drawBitmap(bmNeriS, src, dst, null);
                    } else if (board[x][y] >= 10)
                    {
                        //bianca
                        int col = board[x][y] - 10;
                        Rect src = new Rect((int) (col * XDIM/8 * xR), 0, (int) ((col * XDIM/8 + XDIM/8) * xR), (int) (60 * yR));
                        Rect dst = new Rect((int) (x * XDIM/8 * xR), (int) ((y * XDIM/8 + 60) * yR), (int) ((x * XDIM/8 + XDIM/8) * xR), (int) ((y * XDIM/8 + 120) * yR));
                        if (bMirrorWhite) canvas.drawBitmap(bmBianchiInvS, src, dst, null); else canvas.drawBitmap(bmBianchiS, src, dst, null);
                    }

                }

        //...............................................................

            //muove pezzo
            if(bMove)
            {
                // The dragged piece is drawn after the board so it sits on top, using slice Piece
                // of the strip for Choice.
                Rect src = new Rect((int)(Piece*XDIM/8*xR),0,(int)((Piece*XDIM/8+XDIM/8)*xR),(int)(60*yR));
                Rect dst = new Rect(iMoveX,iMoveY,iMoveX+(int)(XDIM/8*xR),iMoveY+(int)(60*yR));

                if(Choice == WHITE)
                {
                    if (bMirrorWhite) canvas.drawBitmap(bmBianchiInvS, src, dst, null); else canvas.drawBitmap(bmBianchiS, src, dst, null);
                }
                else if(Choice == BLACK)
                {
                    if (bMirrorBlack) canvas.drawBitmap(bmNeriInvS, src, dst, null); else canvas.drawBitmap(bmNeriS, src, dst, null);
                }

            }

        //... TIMER BIANCO ............................................................
            paint.setColor(Color.WHITE);
            // Three boxes under the bottom tray: white clock on the left, swap button in the
            // middle and black clock on the right. Their x ranges match the touch zones split at
            // 170 and 310 units.
            RectF rf = new RectF(10*xR,(YDIM-68)*yR,165*xR,(YDIM-8)*yR);
            canvas.drawRoundRect(rf, 10, 10, paint);

        //... TIMER NERO .............................................................
            paint.setColor(Color.LTGRAY);
            RectF rf2 = new RectF(315*xR,(YDIM-68)*yR,(XDIM-10)*xR,(YDIM-8)*yR);
            canvas.drawRoundRect(rf2, 10, 10, paint);

        //... TIMER SWAP ..............................................................
            paint.setColor(Color.GRAY);
            RectF rf3 = new RectF(175*xR,(YDIM-68)*yR,305*xR,(YDIM-8)*yR);
            canvas.drawRoundRect(rf3, 10, 10, paint);

        //.............................................................
            paint.setTextSize(40 * xR);

            // The clock that is counting is drawn red while the timer runs; otherwise both are
            // black.
            if(bWhiteCounting && bTimerStarted) paint.setColor(Color.RED); else paint.setColor(Color.BLACK);
            if (tWhiteMirrored)
            {
                // Scaling by -1 on both axes about the text's start point turns it 180 degrees, so
                // it reads from the far side of the device. Save and restore keep the turn from
                // affecting later drawing.
                canvas.save();
                canvas.scale(-1, -1, (165-10)*xR, 625*yR);
                canvas.drawText(strTimeWhite, (165-10)*xR, 625*yR, paint);
                canvas.restore();
            } else canvas.drawText(strTimeWhite, 20*xR, 652*yR, paint);

            if(!bWhiteCounting && bTimerStarted) paint.setColor(Color.RED); else paint.setColor(Color.BLACK);
            if (tBlackMirrored)
            {
                canvas.save();
                canvas.scale(-1,-1,(XDIM-20)*xR,625*yR);
                canvas.drawText(strTimeBlack, (XDIM-20)*xR, 625*yR, paint);
                canvas.restore();
            } else canvas.drawText(strTimeBlack, 325*xR, 652*yR, paint);
        //.............................................................
        }
//.............................................................

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // DOWN decides what the finger took hold of, MOVE drags it or watches for a long
            // press, and UP drops it or completes a tap. Each case returns true so the view keeps
            // receiving the gesture.
            float eX = event.getX();
            float eY = event.getY();

            switch(event.getActionMasked())
            {
            //...................................
                case MotionEvent.ACTION_DOWN:

                    // A press in the top tray takes a new piece from the column under the finger;
                    // the tray is white's unless bSwap is set. The board is not changed until the
                    // piece is dropped.
                    if (bShow && (eY > 0) && (eY < 60*yR))
                    {
                        // Column from x: e.g. eX 300 with xR 2.25 gives 300 / 135 = 2, so slice 2.
                        Piece = (int) (eX/(XDIM/8*xR));

                        if (bSwap)
                            Choice = BLACK;
                        else
                            Choice = WHITE;

                        iMoveY = (int) (eY - 30*yR);
                        iMoveX = (int) (eX - 30*xR);

                        bMove = true;
                        invalidate();
                    }
                    else
                    if (bShow && (eY > yR * (YDIM-138)) && (eY < 600*yR))
                    {
                        // Same for the bottom tray, which is black's unless bSwap is set.
                        Piece = (int)(eX / (XDIM/8*xR));

                        if(bSwap)
                            Choice = WHITE;
                        else
                            Choice = BLACK;

                        iMoveY = (int)(eY - 30*yR);
                        iMoveX = (int)(eX - 30*xR);

                        bMove = true;
                        invalidate();
                    }
                    else       //Tocca la scacchiera
                        if ((eY > (60) * yR) && (eY < ((YDIM-138) * yR)))
                        {
                            // The row is measured from the board's top edge at 60 units, and
                            // clamping keeps edge presses within 0 to 7.
                            dstX = (int) (eX/(XDIM/8*xR));
                            dstY = (int) ((eY - 60*yR)/(XDIM/8*yR));

                            if (dstX < 0) dstX = 0;
                            if (dstY < 0) dstY = 0;
                            if (dstX > 7) dstX = 7;
                            if (dstY > 7) dstY = 7;

                            // Taking a piece empties its cell at once, so the piece exists only as
                            // the drag until UP writes it somewhere; an empty cell starts no drag.
                            if (board[dstX][dstY] >= 20) //nera
                            {
                                Choice     = BLACK;
                                Piece     = board[dstX][dstY] - 20;
                                board[dstX][dstY] = 0;
                                iMoveY    = (int) (eY - 30*yR);
                                iMoveX    = (int) (eX - 30*xR);
                                bMove     = true;
                            } else
                                if (board[dstX][dstY] >= 10) //bianca
                                {
                                    Choice     = WHITE;
                                    Piece     = board[dstX][dstY] - 10;
                                    board[dstX][dstY] = 0;
                                    iMoveY    = (int) (eY - 30*yR);
                                    iMoveX    = (int) (eX - 30*xR);
                                    bMove     = true;
                                }
                        }
                        else if ((eY > 600 * yR) && (eX < 170*xR)) //Tocca il Timer
                                {
                                    // A press on a box only records when it began and which box it
                                    // was on; MOVE and UP decide what it means.
                                    timeTocco  = System.currentTimeMillis();
                                    tastoTocco = TIMERBIANCO;
                                }
                                else if ((eY > 600 * yR) && (eX > 310*xR)) //Tocca il Timer
                                {
                                    timeTocco  = System.currentTimeMillis();
                                    tastoTocco = TIMERNERO;
                                }
                                else if ((eY > 600 * yR) && (eX > 170*xR) && (eX < 310*xR)) //Tocca il Timer
                                {
                                    timeTocco  = System.currentTimeMillis();
                                    tastoTocco = TIMERSWAP;
                                }
                    return true;
            //...................................
                case MotionEvent.ACTION_MOVE:

                    // Any move above the timer band repositions the drag image, even with no piece
                    // held, since onDraw only draws it while bMove is set.
                    if ((eY > 0) && (eY < 600*yR))
                    {
                        iMoveY = (int) (eY - 30*yR);
                        iMoveX = (int) (eX - 30*xR);

                        invalidate();
                    } else if ((eY > 600 * yR) && (eX < 170*xR)) //Tocca il Timer
                            {
                                // Holding over the white clock for more than 2000 ms opens
                                // SetTimer without waiting for the lift; clearing tastoTocco stops
                                // UP from opening it again.
                                timeTocco2 = System.currentTimeMillis();

                                if ((tastoTocco == TIMERBIANCO) && (timeTocco2 - timeTocco) > 2000)
                                {
                                    Intent i = new Intent(getContext(), SetTimer.class);
                                    // MainActivity's, not View's own startActivityForResult, so
                                    // that the result reaches onActivityResult.
                                    MainActivity.this.startActivityForResult(i, ACTIVITY_BIANCO);
                                    tastoTocco = 0;
                                }

                            }
                            else if ((eY > 600 * yR) && (eX > 310*xR)) //Tocca il Timer
                                 {
                                    timeTocco2 = System.currentTimeMillis();

                                    if ((tastoTocco == TIMERNERO) && (timeTocco2 - timeTocco) > 2000)
                                    {
                                        Intent i = new Intent(getContext(), SetTimer.class);
                                        MainActivity.this.startActivityForResult(i, ACTIVITY_NERO);
                                        tastoTocco = 0;
                                    }

                                 }
        //.............................................................
                    return true;
            //...................................
                case MotionEvent.ACTION_UP:
        //.............................................................
                    if(bMove && (eY > 60*yR) && (eY < ((YDIM-138) * yR))) //In scacchiera
                    {
                        // A drop inside the board writes the dragged piece there, replacing
                        // whatever was in the cell. A piece dropped outside the board is not
                        // written back, so dragging it off removes it.
                        dstX = (int) (eX/(XDIM/8*xR));
                        dstY = (int) ((eY - 60*yR)/(XDIM/8*yR));

                        if(dstX < 0)    dstX = 0;
                        if(dstY < 0)    dstY = 0;
                        if(dstX > 7)    dstX = 7;
                        if(dstY > 7)    dstY = 7;

                        if(Choice == WHITE) //white
                        {
                            // The 10 or 20 offset removed at pickup is added back here.
                            board[dstX][dstY] = Piece + 10;
                        }
                        else if(Choice == BLACK) //black
                        {
                            board[dstX][dstY] = Piece + 20;
                        }
                    }
                    else if ((eY > 600 * yR) && (eX < 170*xR)) //Tocca il Timer bianco
                         {
                            // Under 1000 ms is a tap that toggles the text turn, and 1000 ms or
                            // more opens SetTimer. If MOVE already opened it, tastoTocco is
                            // cleared and nothing happens here.
                            timeTocco2 = System.currentTimeMillis();

                            if(tastoTocco == TIMERBIANCO)
                            {
                                if ((timeTocco2 - timeTocco) < 1000) //Click
                                {
                                    if (tWhiteMirrored) tWhiteMirrored = false; else tWhiteMirrored = true;
                                } else
                                {
                                    Intent i = new Intent(getContext(), SetTimer.class);
                                    MainActivity.this.startActivityForResult(i, ACTIVITY_BIANCO);
                                }
                                tastoTocco = 0;
                            }

                         }
                         else if((eY > 600 * yR) && (eX > 310*xR)) //Tocca il Timer nero
                              {
                                timeTocco2 = System.currentTimeMillis();

                                if (tastoTocco == TIMERNERO)
                                {
                                    if ((timeTocco2 - timeTocco) < 1000) //Click
                                    {
                                        if (tBlackMirrored) tBlackMirrored = false; else tBlackMirrored = true;
                                    } else
                                    {
                                        Intent i = new Intent(getContext(), SetTimer.class);
                                        MainActivity.this.startActivityForResult(i, ACTIVITY_NERO);
                                    }
                                    tastoTocco = 0;
                                }

                              }
                              else if ((eY > 600 * yR) && (eX > 170*xR) && (eX < 310*xR)) //Tocca il Timer dello SWAP
                                   {
                                        // The swap box starts both clocks with white first,
                                        // resumes after a pause, or else hands the count to the
                                        // other side.
                                        if (tastoTocco == TIMERSWAP)
                                        {
                                            //start timer se non partito, altrimenti switch bWhiteCounting
                                            if(!bTimerStarted)
                                            {
                                                timer = new CounterClass((timeWhite + timeBlack) , 1000);
                                                bWhiteCounting = true;
                                                bTimerStarted = true;
                                                bTimerPaused = false;
                                                timer.start();
                                            }
                                            else //GIA PARTITO
                                            {
                                                if (bTimerPaused) //STOPPED
                                                {
                                                    bTimerPaused = false;
                                                    // start begins a new countdown of the full length
                                                    // given at construction; the clock fields themselves
                                                    // carry the time that is left.
                                                    timer.start();
                                                }
                                                else if (bWhiteCounting) bWhiteCounting = false;  else bWhiteCounting = true;
                                            }
                                            tastoTocco = 0;
                                        }

                                    }

                    // Every lift redraws and ends any drag, whether or not the piece landed on the
                    // board.
                    invalidate();
                    bMove = false;
        //.............................................................
                    return true;
            }
            return super.onTouchEvent(event);
        }

    //===================
    }

    //===================================================================
    public class CounterClass extends CountDownTimer
    {

        /**
         * The total and the tick interval, in milliseconds, go to CountDownTimer; callers pass the
         * sum of both clocks and 1000.
         */
        public CounterClass(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            // Runs only if the countdown uses up its full length; a clock reaching zero in onTick
            // cancels the countdown first.
            bTimerStarted = false;
            Toast.makeText(MainActivity.this, R.string.Timeout, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Each tick takes a second off the counting side only. A side already at zero is left
            // alone and nothing is redrawn.
            if (bWhiteCounting)
            {
                if (timeWhite > 0)
                {
                    timeWhite -= 1000;

                    // A side that runs out is set to zero, the countdown is stopped and the
                    // timeout toast is shown; e.g. 500 ms left becomes -500 and then 0. With
                    // bTimerStarted false, the next swap-box tap builds a new timer.
                    if (timeWhite <= 0)
                    {
                        timeWhite = 0;
                        timer.cancel();
                        bTimerStarted = false;
                        Toast.makeText(MainActivity.this, R.string.Timeout, Toast.LENGTH_LONG).show();
                    }

                    strTimeWhite = MillisToString(timeWhite);
                    myView.invalidate();
                }
            }
            else
            {
                if (timeBlack > 0)
                {
                    timeBlack -= 1000;

                    if (timeBlack <= 0)
                    {
                        timeBlack = 0;
                        timer.cancel();
                        bTimerStarted = false;
                        Toast.makeText(MainActivity.this, R.string.Timeout, Toast.LENGTH_LONG).show();
                    }

                    strTimeBlack = MillisToString(timeBlack);
                    myView.invalidate();
                }
            }

        } //onTick
    //===============
    } //CounterClass
//=====================
}
