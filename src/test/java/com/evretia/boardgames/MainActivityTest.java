/*
 * Tests MainActivity end to end under Robolectric, with native graphics so its view really draws.
 * Each test gets a fresh activity and view from start(), which draws once so the view holds the xR
 * and yR scale that touch() multiplies design coordinates by. Menu items are clicked through the
 * activity's shadow. The Lista and SetTimer screens they open are built from the recorded intent
 * and driven, and their results are fed back with receiveResult, as a real return would be. Clock
 * tests move the main looper's clock with idleFor and read the activity's time fields directly.
 */
package com.evretia.boardgames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.IntBinaryOperator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What a user does with the app, driven on the running MainActivity as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Design x of the white, middle and black clock boxes, which share the height BOXES_Y; they
     * sit below the board and both trays used by the tests.
     */
    static final float WHITE_BOX = 80, MIDDLE_BOX = 240, BLACK_BOX = 400, BOXES_Y = 640;
    MainActivity activity;
    MainActivity.MyView view;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The cast gives the tests the view's xR and yR, so every touch below must come after the
        // draw in this method has set them.
        view = (MainActivity.MyView) activity.myView;
        // The view takes its scale from the first canvas it draws on, as on a device.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A touch at design coordinates (480 x 678), moved to its end and held there for holdMs. */
    void touch(float x0, float y0, float x1, float y1, long holdMs) {
        long t = SystemClock.uptimeMillis();
        // Each point is scaled from design to screen pixels; if xR were 2, squareX(2) = 150 would
        // reach the view as x 300.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * view.xR, y0 * view.yR, 0));
        // A single move jumps straight to the end point, so a drag is only its two ends.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1 * view.xR, y1 * view.yR, 0));
        // MainActivity times a hold by the wall clock, which the looper's time does not move.
        if (holdMs > 0) try { Thread.sleep(holdMs); } catch (InterruptedException e) { throw new AssertionError(e); }
        // The up event's time is the down time plus the hold, so event times and the sleep above
        // agree on the hold length.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x1 * view.xR, y1 * view.yR, 0));
    }

    /**
     * A zero-length hold with no travel, so it stays a short tap on the box at x.
     */
    void tap(float x) { touch(x, BOXES_Y, x, BOXES_Y, 0); }

    /**
     * Squares are 60 units wide and this returns a column's centre: column 2 gives 2 * 60 + 30 =
     * 150.
     */
    static float squareX(int i) { return i * 60 + 30; }
    /**
     * Rows start 60 units lower than columns, so row 4 centres at 4 * 60 + 90 = 330; y 30 above
     * row 0 is the top tray.
     */
    static float squareY(int j) { return j * 60 + 90; }

    /** Starts Lista from a menu item, clicks a row (or Cancel, row -1) and hands its result back. */
    Lista pickFromList(int menuItem, int listaType, int row) {
        // clickMenuItem is asserted true, so a menu item the activity does not handle fails the
        // test here.
        assertTrue(shadowOf(activity).clickMenuItem(menuItem));
        // Taking the next started intent removes it from the shadow's queue, so repeated picks
        // each see their own launch.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Lista.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(listaType, started.intent.getIntExtra(Lista.LISTA_TYPE, 0));
        // Lista is built with the very intent MainActivity sent, so it reads the LISTA_TYPE
        // checked just above.
        Lista lista = Robolectric.buildActivity(Lista.class, started.intent).setup().get();
        if (row < 0) lista.findViewById(R.id.cancelBtn).performClick();
        else shadowOf((ListView) lista.findViewById(R.id.listView)).performItemClick(row);
        // Both a row click and Cancel must finish Lista, or no result would come back.
        assertTrue(lista.isFinishing());
        // receiveResult matches the intent to its request code and delivers Lista's code and data
        // to MainActivity's result handling.
        shadowOf(activity).receiveResult(started.intent, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        return lista;
    }

    /**
     * Sets zero minutes and ten seconds, leaving the hours picker as SetTimer shows it, then
     * confirms.
     */
    static final Consumer<SetTimer> TEN_SECONDS = t -> {
        ((NumberPicker) t.findViewById(R.id.minNP)).setValue(0);
        ((NumberPicker) t.findViewById(R.id.secNP)).setValue(10);
        t.findViewById(R.id.setBtn).performClick();
    };

    /** Holds a clock box over a second, and hands SetTimer's result back after setUp acts on it. */
    SetTimer setClock(float box, int requestCode, Consumer<SetTimer> setUp) {
        // The 1100 ms hold keeps the press over a second, which is what opens SetTimer rather than
        // counting as a tap.
        touch(box, BOXES_Y, box, BOXES_Y, 1100);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SetTimer.class.getName(), started.intent.getComponent().getClassName());
        // The request code tells which clock the result is for: ACTIVITY_BIANCO for the white box,
        // ACTIVITY_NERO for the black one.
        assertEquals(requestCode, started.requestCode);
        SetTimer setTimer = Robolectric.buildActivity(SetTimer.class, started.intent).setup().get();
        // setUp runs before the result is read, so the clicks it makes decide the result code and
        // intent handed back.
        setUp.accept(setTimer);
        shadowOf(activity).receiveResult(started.intent, shadowOf(setTimer).getResultCode(), shadowOf(setTimer).getResultIntent());
        return setTimer;
    }

    /**
     * Checks all 64 cells; board is indexed [x][y] and a mismatch names the failing cell.
     */
    void assertBoard(IntBinaryOperator expected) {
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++) assertEquals("cell " + x + "," + y, expected.applyAsInt(x, y), activity.board[x][y]);
    }

    @Test
    public void startsOnEmptyBoardWithMenu() {
        assertSame(view, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // The toolbar menu must hold exactly the seven items looked up below.
        assertEquals(7, menu.size());
        for (int id : new int[]{R.id.action_arrange, R.id.action_boards, R.id.action_swap, R.id.action_show_hide,
                R.id.action_mirror, R.id.action_about, R.id.action_pause})
            assertNotNull(menu.findItem(id));
        assertBoard((x, y) -> 0);
        assertEquals("0:00:00", activity.strTimeWhite);
        assertEquals("0:00:00", activity.strTimeBlack);
    }

    @Test
    public void arrangesEachGameAndCancelLeavesTheBoard() {
        // The game constant is used as the row to click and also as the LISTA_RESULT expected
        // back.
        Lista lista = pickFromList(R.id.action_arrange, Lista.LISTA_GAMES, Lista.OTHELLO);
        ListView list = lista.findViewById(R.id.listView);
        String[] names = {"Chess", "Draughts", "Corners", "Reversi"};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int n = 0; n < names.length; n++) assertEquals(names[n], list.getAdapter().getItem(n));
        assertEquals(Activity.RESULT_OK, shadowOf(lista).getResultCode());
        assertEquals(Lista.OTHELLO, shadowOf(lista).getResultIntent().getIntExtra(Lista.LISTA_RESULT, -1));
        // Reversi fills only the four middle cells: 16 where x == y, (3,3) and (4,4), and 26 where
        // x + y == 7, (3,4) and (4,3).
        assertBoard((x, y) -> (x == 3 || x == 4) ? (x == y ? 16 : x + y == 7 ? 26 : 0) : 0);
        assertEquals(2, activity.scacchiera);

        pickFromList(R.id.action_arrange, Lista.LISTA_GAMES, Lista.CHESS);
        int[] back = {13, 11, 12, 15, 14, 12, 11, 13};
        // Piece codes 10-15 fill rows 0 and 1 and the same kinds plus 10 fill rows 7 and 6, so a
        // queen's 15 in row 0 faces a 25 in row 7.
        assertBoard((x, y) -> y == 0 ? back[x] : y == 1 ? 10 : y == 6 ? 20 : y == 7 ? back[x] + 10 : 0);
        assertEquals(0, activity.scacchiera);

        pickFromList(R.id.action_arrange, Lista.LISTA_GAMES, Lista.DAMA);
        // Draughts uses only cells where x + y is even: rows 0-2 hold 16 and rows 5-7 hold 26,
        // twelve pieces each.
        assertBoard((x, y) -> (x + y) % 2 != 0 ? 0 : y < 3 ? 16 : y > 4 ? 26 : 0);
        assertEquals(1, activity.scacchiera);

        pickFromList(R.id.action_arrange, Lista.LISTA_GAMES, Lista.CORNERS);
        // Corners puts twelve 16s in columns 4-7 of rows 0-2 and twelve 26s in columns 0-3 of rows
        // 5-7.
        IntBinaryOperator corners = (x, y) -> y < 3 && x >= 4 ? 16 : y > 4 && x < 4 ? 26 : 0;
        assertBoard(corners);
        assertEquals(0, activity.scacchiera);

        // Row -1 clicks Cancel, so the board must keep the corners layout from before.
        lista = pickFromList(R.id.action_arrange, Lista.LISTA_GAMES, -1);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lista).getResultCode());
        assertBoard(corners);
    }

    @Test
    public void boardStyleFromList() {
        Lista lista = pickFromList(R.id.action_boards, Lista.LISTA_BOARDS, Lista.BIANCO);
        assertEquals(3, ((ListView) lista.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(Lista.BIANCO, activity.scacchiera);
    }

    @Test
    public void swapTurnsTheBoardAndTradesTrays() {
        pickFromList(R.id.action_arrange, Lista.LISTA_GAMES, Lista.CORNERS);
        int[][] before = new int[8][];
        // Each column is copied, so the snapshot does not change if swap writes into the board's
        // own arrays.
        for (int i = 0; i < 8; i++) before[i] = activity.board[i].clone();
        shadowOf(activity).clickMenuItem(R.id.action_swap);
        // Swapping turns the board half a turn: cell (x, y) gets what was at (7 - x, 7 - y).
        assertBoard((x, y) -> before[7 - x][7 - y]);
        // The top tray now holds the black pieces.
        touch(squareX(2), 30, squareX(0), squareY(3), 0);
        // Before a swap, touches from the top tray drop white pieces such as 11 and 15; here slot
        // 2 drops black 22.
        assertEquals(22, activity.board[0][3]);
        // The dropped piece is cleared so the second swap can be compared with the original
        // layout.
        activity.board[0][3] = 0;
        shadowOf(activity).clickMenuItem(R.id.action_swap);
        // Swapping twice must restore every cell exactly.
        assertBoard((x, y) -> before[x][y]);
    }

    @Test
    public void hiddenTraysLiftNothing() {
        shadowOf(activity).clickMenuItem(R.id.action_show_hide);
        touch(squareX(1), 30, squareX(1), squareY(4), 0);
        // While the trays are hidden, a drag from the top tray drops nothing.
        assertBoard((x, y) -> 0);
        shadowOf(activity).clickMenuItem(R.id.action_show_hide);
        touch(squareX(1), 30, squareX(1), squareY(4), 0);
        // Once shown again, the same drag from slot 1 drops 11 on (1, 4).
        assertEquals(11, activity.board[1][4]);
    }

    void mirror(int button) {
        shadowOf(activity).clickMenuItem(R.id.action_mirror);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs any work the button click posted before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mirrorDialogTurnsEachColour() {
        mirror(AlertDialog.BUTTON_NEUTRAL);
        // Across the four clicks, neutral turns white on and later off again, and positive turns
        // black on.
        assertTrue(activity.bMirrorWhite);
        assertFalse(activity.bMirrorBlack);
        mirror(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.bMirrorBlack);
        mirror(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.bMirrorWhite && activity.bMirrorBlack);
        mirror(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(activity.bMirrorWhite);
    }

    AlertDialog about() {
        shadowOf(activity).clickMenuItem(R.id.action_about);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aboutShowsVersionAndRateOpensTheStore() {
        AlertDialog dialog = about();
        assertEquals("Ver. 1.4 (5) by Alex", ((TextView) dialog.findViewById(R.id.about_version)).getText().toString());
        assertEquals(activity.getString(R.string.app_credits), ((TextView) dialog.findViewById(R.id.about_credits)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts a view intent for the store page with the app's package id.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evretia.boardgames", store.getDataString());
    }

    @Test
    public void rateWithNoStoreNorBrowserShowsAToast() {
        // With activity checks on, Robolectric throws when no activity can take an intent, so the
        // rate button's intent fails and the toast is shown.
        shadowOf(activity.getApplication()).checkActivities(true);
        about().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_market_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void piecesMoveByTouch() {
        touch(squareX(5), 30, squareX(2), squareY(4), 0);
        // Top tray slot 5 dropped on (2, 4) gives a 15.
        assertEquals(15, activity.board[2][4]);
        // A black piece from the bottom tray, then from square to square.
        touch(squareX(3), 570, squareX(6), squareY(6), 0);
        touch(squareX(6), squareY(6), squareX(1), squareY(2), 0);
        assertEquals(0, activity.board[6][6]);
        assertEquals(23, activity.board[1][2]);
        // Let go over the clock boxes, the piece is gone.
        touch(squareX(2), squareY(4), MIDDLE_BOX, BOXES_Y, 0);
        assertBoard((x, y) -> x == 1 && y == 2 ? 23 : 0);
    }

    @Test
    public void holdingAClockBoxSetsItsTime() {
        setClock(WHITE_BOX, MainActivity.ACTIVITY_BIANCO, t -> {
            ((NumberPicker) t.findViewById(R.id.oreNP)).setValue(1);
            ((NumberPicker) t.findViewById(R.id.minNP)).setValue(2);
            ((NumberPicker) t.findViewById(R.id.secNP)).setValue(5);
            t.findViewById(R.id.setBtn).performClick();
        });
        // One hour, two minutes and five seconds is 3600000 + 120000 + 5000 = 3725000 ms.
        assertEquals(3725000, activity.timeWhite);
        assertEquals("1:02:05", activity.strTimeWhite);

        SetTimer unchanged = setClock(BLACK_BOX, MainActivity.ACTIVITY_NERO, t -> t.findViewById(R.id.setBtn).performClick());
        // Confirming without changes returns 300000 ms, five minutes, as the black clock's time.
        assertEquals(300000, shadowOf(unchanged).getResultIntent().getLongExtra("TIME", 0));
        assertEquals("0:05:00", activity.strTimeBlack);

        SetTimer cancelled = setClock(WHITE_BOX, MainActivity.ACTIVITY_BIANCO, t -> t.findViewById(R.id.cancel).performClick());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent());
        // A cancelled SetTimer leaves the white clock at its earlier 1:02:05.
        assertEquals("1:02:05", activity.strTimeWhite);
    }

    @Test
    public void shortTapTurnsAClockText() {
        // A short tap on the black box flips only black's text mirroring and opens nothing.
        tap(BLACK_BOX);
        assertTrue(activity.tBlackMirrored);
        assertFalse(activity.tWhiteMirrored);
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(BLACK_BOX);
        assertFalse(activity.tBlackMirrored);
    }

    @Test
    public void clockRunsSwitchesPausesAndTimesOut() {
        setClock(WHITE_BOX, MainActivity.ACTIVITY_BIANCO, TEN_SECONDS);
        setClock(BLACK_BOX, MainActivity.ACTIVITY_NERO, t -> t.findViewById(R.id.setBtn).performClick());
        // The middle box starts the clocks with white's running, as the next checks show.
        tap(MIDDLE_BOX);
        shadowOf(Looper.getMainLooper()).idle();
        long white = activity.timeWhite;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // White loses exactly 2000 ms over 2 s of looper time, so the countdown follows the looper
        // clock, while black stays still.
        assertEquals(white - 2000, activity.timeWhite);
        assertEquals(300000, activity.timeBlack);

        // A second middle tap hands the running clock to black.
        tap(MIDDLE_BOX);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        long black = activity.timeBlack;
        assertTrue(black < 300000);
        assertEquals(white - 2000, activity.timeWhite);

        shadowOf(activity).clickMenuItem(R.id.action_pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // While paused, black keeps its time across 5 s.
        assertEquals(black, activity.timeBlack);

        tap(MIDDLE_BOX);   // resumes black
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.timeBlack < black);
        // This tap hands the clock back to white, which had 8 s left; 20 s runs it to zero, stops
        // the timer and shows the Timeout toast.
        tap(MIDDLE_BOX);   // white runs out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(0, activity.timeWhite);
        assertEquals("0:00:00", activity.strTimeWhite);
        assertFalse(activity.bTimerStarted);
        assertEquals(activity.getString(R.string.Timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClockRaisedDuringPlayKeepsItsNewTime() {
        Consumer<SetTimer> fiveMinutes = t -> t.findViewById(R.id.setBtn).performClick();
        setClock(WHITE_BOX, MainActivity.ACTIVITY_BIANCO, TEN_SECONDS);
        setClock(BLACK_BOX, MainActivity.ACTIVITY_NERO, TEN_SECONDS);
        tap(MIDDLE_BOX);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Raised while paused, then resumed and run past the old total.
        shadowOf(activity).clickMenuItem(R.id.action_pause);
        setClock(BLACK_BOX, MainActivity.ACTIVITY_NERO, fiveMinutes);
        // The first tap resumes white, which was running at the pause, and the second passes the
        // clock to black.
        tap(MIDDLE_BOX);
        tap(MIDDLE_BOX);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(activity.bTimerStarted);
        // Black ran about 30 s from 300000 ms, about 270000, past its old 10 s total without
        // timing out.
        assertTrue(activity.timeBlack > 260000);
        // Raised while running, and run past the total the timer had.
        setClock(WHITE_BOX, MainActivity.ACTIVITY_BIANCO, fiveMinutes);
        tap(MIDDLE_BOX);
        // White now counts down from five minutes; after 290 s about 10 s remain, so the timer
        // still runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(290));
        assertTrue(activity.bTimerStarted);
        assertTrue(activity.timeWhite > 0);
        assertTrue(activity.timeBlack > 260000);
    }
}
