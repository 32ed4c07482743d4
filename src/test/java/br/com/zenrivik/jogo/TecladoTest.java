package br.com.zenrivik.jogo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import motor.Motor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TecladoTest {
    private Atividade a;

    @Before public void iniciar() {
        Nativo.sessaoOnline = false;
        Motor.reiniciar();
        a = Robolectric.buildActivity(Atividade.class).setup().get();
    }

    private boolean imeVisivel() {
        return shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
            .isSoftInputVisible();
    }

    @Test public void tecladoEspelhaOCampoNoEditboxDoMotor() {
        Nativo.pedirTeclado(true, false);
        assertTrue(a.campo.hasFocus());
        assertTrue(imeVisivel());
        a.campo.setText("abc");
        a.campo.setText("abd");
        assertEquals("abd", Motor.editbox.toString());

        // novo pedido: o campo esvazia sem apagar nada no motor
        Nativo.pedirTecladoModo(true, Teclado.SENHA);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
            a.campo.getInputType());
        assertEquals("abd", Motor.editbox.toString());
        a.campo.setText("x");
        a.campo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", a.campo.getText().toString());

        Nativo.pedirTecladoModo(true, Teclado.CONTA);
        a.campo.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // campo vazio: o apagar vira VK_BACK e leva o "x" do editbox
        a.campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        a.campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals(List.of(EspelhoTexto.VK_RETURN, EspelhoTexto.VK_TAB, EspelhoTexto.VK_BACK),
            Motor.teclas);
        assertEquals("abd", Motor.editbox.toString());

        Nativo.pedirTeclado(false, false);
        assertFalse(imeVisivel());
    }

    @Test public void limparTiraEmojiControleEDelAteOLimite() {
        assertEquals("abc", EspelhoTexto.limpar("a\uD83D\uDE00b\n\u007Fc"));
        String longo = EspelhoTexto.limpar("\t\t" + "y".repeat(EspelhoTexto.LIMITE + 10));
        assertEquals("y".repeat(EspelhoTexto.LIMITE), longo);
    }

    private static void juntar(View v, List<View> todas) {
        todas.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                juntar(((ViewGroup) v).getChildAt(i), todas);
            }
        }
    }

    /** pede texto ao motor e devolve as views do dialogo aberto na sondagem */
    private List<View> pedirTexto(String json) {
        Motor.pedirTexto(json);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        List<View> todas = new ArrayList<>();
        juntar(d.getWindow().getDecorView(), todas);
        return todas;
    }

    private static TextView comTexto(List<View> views, String texto) {
        for (View v : views) {
            if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) {
                return (TextView) v;
            }
        }
        throw new AssertionError("sem \"" + texto + "\"");
    }

    @Test public void textoMovelAbreNaSondagemEResponde() {
        String pedido = "{\"id\":7,\"titulo\":\"Nome\",\"atual\":\"Ana\",\"max\":10}";
        List<View> views = pedirTexto(pedido);
        comTexto(views, "Nome");
        EditText campo = (EditText) comTexto(views, "Ana");
        campo.setText("Ana Beatriz Souza");
        comTexto(views, "OK").performClick();
        assertEquals(List.of("7|Ana Beatri|1"), Motor.prontos);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        comTexto(pedirTexto(pedido), "Cancelar").performClick();
        assertEquals("7||0", Motor.prontos.get(1));

        Dialog anterior = ShadowDialog.getLatestDialog();
        Motor.pedirTexto("nao e json");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(anterior, ShadowDialog.getLatestDialog());
        assertTrue(Motor.log.get(0).startsWith("texto movel: pedido invalido"));
    }
}
