/*
 * Polls the native engine for a pending text request and shows it as a full-screen translucent
 * Dialog holding a real EditText. verificar reads a JSON request (id, titulo, atual, max, multi)
 * through Nativo.textoPedido, and abrir builds and shows the dialog. Confirming, the Cancelar
 * button, a tap on the dimmed background, the back key and the IME Done action all end in
 * responder, which reports to the engine through Nativo.textoPronto. The fields id, maximo and
 * respondeu belong to the request being shown and are reset by each abrir, so only one request is
 * handled at a time.
 */
package br.com.zenrivik.jogo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Campo de texto digitado fora do SDL: um dialogo com um EditText de
 * verdade, aberto a pedido do motor (textoPedido). Ao final devolve o
 * texto ao motor por textoPronto.
 */
final class TextoMovel {
    private final Activity atividade;
    private final float dp;

    private Dialog dialogo;
    /**
     * Request id sent back in textoPronto; stays -1 until the first request, and is also -1 when
     * the JSON has no "id".
     */
    private int id = -1;
    /**
     * Character limit for the field and the counter; abrir raises it to at least 1.
     */
    private int maximo = 200;
    /**
     * Several paths can close one dialog, so this flag lets only the first one reach textoPronto;
     * abrir clears it for each new request.
     */
    private boolean respondeu;

    // paleta da caixa
    private static final int SUAVE = 0xFF667781;
    private static final int TEXTO = 0xFF111B21;
    private static final int VERDE = 0xFF00A884;
    private static final int BARRA = 0xFFF0F2F5;

    TextoMovel(Activity atividade) {
        this.atividade = atividade;
        // Display density, used by px to turn dp sizes into pixels.
        this.dp = atividade.getResources().getDisplayMetrics().density;
    }

    boolean aberto() { return dialogo != null && dialogo.isShowing(); }

    /**
     * Rounds to the nearest pixel, e.g. with density 2.75, px(14) = round(38.5) = 39.
     */
    private int px(float dp) { return Math.round(dp * this.dp); }

    /** pergunta ao C se ha pedido novo */
    void verificar() {
        // While a dialog is showing, textoPedido is not called at all, so no new request is read
        // until this one closes.
        if (aberto()) return;
        String json;
        // A failing JNI call or a null result both mean there is no request to open.
        try { json = Nativo.textoPedido(); } catch (Throwable t) { return; }
        if (json == null) return;
        try {
            JSONObject o = new JSONObject(json);
            // Missing keys fall back to id -1, max 200 and single-line; optString gives "" for a
            // missing titulo or atual.
            abrir(o.optInt("id", -1),
                  o.optString("titulo"),
                  o.optString("atual"),
                  o.optInt("max", 200),
                  o.optInt("multi") == 1);
        } catch (Exception e) {
            // Invalid JSON is only logged: no dialog opens and no reply goes to the engine for
            // that request.
            Nativo.log("texto movel: pedido invalido " + e);
        }
    }

    private GradientDrawable fundo(int cor, float raioDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(cor);
        g.setCornerRadius(px(raioDp));
        return g;
    }

    private TextView botao(String rotulo, int fundo, int cor) {
        TextView b = new TextView(atividade);
        b.setText(rotulo);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTextColor(cor);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(px(18), 0, px(18), 0);
        b.setBackground(fundo(fundo, 20));
        return b;
    }

    private void responder(boolean ok, String texto) {
        // A second call for the same dialog returns here, so the engine never gets two answers for
        // one id.
        if (respondeu) return;
        respondeu = true;
        // cancelado devolve texto vazio e confirmou = 0
        try { Nativo.textoPronto(id, ok ? texto : "", ok ? 1 : 0); }
        catch (Throwable t) { Nativo.log("texto movel: resposta falhou " + t); }
        // Dismissal comes after the reply, so the engine already has the answer when the dialog
        // goes away.
        if (dialogo != null && dialogo.isShowing()) dialogo.dismiss();
    }

    private void abrir(int id, String titulo, String atual, int maximo,
                         boolean multi) {
        this.id = id;
        // A max of 0 or below becomes 1, so the LengthFilter and the counter always get a positive
        // limit.
        this.maximo = Math.max(1, maximo);
        respondeu = false;

        dialogo = new Dialog(atividade,
            android.R.style.Theme_Translucent_NoTitleBar);
        Window janela = dialogo.getWindow();
        // escurece o jogo atras da caixa (toque no fundo cancela)
        janela.setBackgroundDrawable(new ColorDrawable(0x590B141A));
        janela.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                         WindowManager.LayoutParams.MATCH_PARENT);
        // teclado visivel sem redimensionar a janela; em Android 9+ a
        // janela pode ocupar a area do entalhe
        janela.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (Build.VERSION.SDK_INT >= 28) {
            janela.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        FrameLayout raiz = new FrameLayout(atividade);
        // Any tap that reaches the full-screen root, meaning outside the box, cancels the request.
        raiz.setOnClickListener(v -> responder(false, ""));

        LinearLayout caixa = new LinearLayout(atividade);
        caixa.setOrientation(LinearLayout.VERTICAL);
        caixa.setBackground(fundo(0xFFFFFFFF, 14));
        caixa.setPadding(px(14), px(12), px(14), px(10));
        caixa.setClickable(true);   // o toque na bolha não fecha a bolha
        caixa.setElevation(px(10));

        TextView tit = new TextView(atividade);
        tit.setText(titulo);
        tit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tit.setTextColor(TEXTO);
        tit.setTypeface(Typeface.DEFAULT_BOLD);
        caixa.addView(tit);

        EditText campo = new EditText(atividade);
        campo.setText(atual);
        campo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        campo.setTextColor(TEXTO);
        campo.setBackground(fundo(BARRA, 12));
        campo.setPadding(px(14), px(10), px(14), px(10));
        campo.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(this.maximo)});
        campo.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            | (multi ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        // Single-line fields show a Done action, which the editor listener below turns into a
        // confirmation. Multi-line fields ask for no action.
        campo.setImeOptions((multi ? EditorInfo.IME_ACTION_NONE
                                   : EditorInfo.IME_ACTION_DONE)
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        campo.setSingleLine(!multi);
        if (multi) {
            campo.setMinLines(3);
            campo.setMaxLines(5);
            campo.setGravity(Gravity.TOP | Gravity.START);
        }
        // Puts the cursor after the prefilled text.
        campo.setSelection(campo.getText().length());
        campo.setOnEditorActionListener((v, act, ev) -> {
            // In single-line mode any editor action confirms with the current text. In multi-line
            // mode it returns false so the default handling applies.
            if (!multi) {
                responder(true, campo.getText().toString());
                return true;
            }
            return false;
        });
        LinearLayout.LayoutParams pc = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        pc.topMargin = px(8);
        caixa.addView(campo, pc);

        // rodapé: contador + cancelar + OK
        LinearLayout rodapé = new LinearLayout(atividade);
        rodapé.setOrientation(LinearLayout.HORIZONTAL);
        rodapé.setGravity(Gravity.CENTER_VERTICAL);

        TextView cont = new TextView(atividade);
        cont.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        cont.setTextColor(SUAVE);
        // Starts from the prefilled text, e.g. "5/200" for five characters and the default limit;
        // the watcher below keeps it current.
        cont.setText(campo.getText().length() + "/" + this.maximo);
        campo.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                cont.setText(s.length() + "/" + TextoMovel.this.maximo);
            }
        });
        // Weight 1 with zero width lets the counter take the free space and push both buttons to
        // the right.
        rodapé.addView(cont, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView cancelar = botao("Cancelar", BARRA, 0xFF54656F);
        cancelar.setOnClickListener(v -> responder(false, ""));
        rodapé.addView(cancelar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, px(40)));

        TextView ok = botao("OK", VERDE, 0xFFFFFFFF);
        ok.setOnClickListener(v ->
            responder(true, campo.getText().toString()));
        LinearLayout.LayoutParams po = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, px(40));
        po.leftMargin = px(8);
        rodapé.addView(ok, po);

        LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        pr.topMargin = px(8);
        caixa.addView(rodapé, pr);

        // Box width is the window width minus 24 dp, kept between 280 and 560 dp. With a width of
        // 1080 px and density 2.75, that is min(1540, max(770, 1014)) = 1014. A width of 0 gives
        // 770.
        int largura = atividade.getWindow().getDecorView().getWidth();
        int w = Math.min(px(560), Math.max(px(280), largura - px(24)));
        FrameLayout.LayoutParams pcaixa = new FrameLayout.LayoutParams(
            w, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        pcaixa.topMargin = px(10);
        raiz.addView(caixa, pcaixa);

        dialogo.setContentView(raiz);
        // The back key and other cancels of the dialog also answer the engine as a cancellation.
        dialogo.setOnCancelListener(d -> responder(false, ""));
        dialogo.show();

        // foco + teclado entram juntos na bolha que acabou de nascer
        campo.requestFocus();
        // Runs 120 ms after show() on the field's thread. If there is no InputMethodManager, it
        // skips the request and leaves the keyboard to the window's SOFT_INPUT_STATE_VISIBLE mode.
        campo.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager)
                atividade.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(campo, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 120);
    }
}
