/*
 * Substituto simples do motor nativo (C, com o renderizador), que nao existe
 * aqui: uma sombra do Robolectric para Nativo que implementa cada metodo
 * native e so guarda o que o motor receberia, para o inicio e os testes.
 */
package motor;

import android.os.SystemClock;

import br.com.zenrivik.jogo.EspelhoTexto;
import br.com.zenrivik.jogo.Nativo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Nativo.class)
public class Motor {
    /** texto do editbox do motor */
    public static final StringBuilder editbox = new StringBuilder();
    /** codigos VK de cada tecla pressionada */
    public static final List<Integer> teclas = new ArrayList<>();
    /** cada textoPronto como "id|texto|confirmou" */
    public static final List<String> prontos = new ArrayList<>();
    public static final List<Integer> controlesRemovidos = new ArrayList<>();
    public static final List<String> log = new ArrayList<>();
    private static final ArrayDeque<String> pedidos = new ArrayDeque<>();
    public static int tecladoFechado;
    public static float densidade;
    public static int[] areaSegura, areaVisivel;
    private static long pulso = -1;

    /** o jogo pede texto: textoPedido entrega este pedido (JSON) */
    public static void pedirTexto(String json) { pedidos.add(json); }
    /** o laco do jogo pulsou agora */
    public static void pulsar() { pulso = SystemClock.uptimeMillis(); }

    @Implementation protected static void aoTexto(String texto) { editbox.append(texto); }
    @Implementation protected static void aoApagar(int n) {
        editbox.setLength(Math.max(0, editbox.length() - n));
    }
    @Implementation protected static void aoTecla(int codigo, boolean pressionada) {
        if (!pressionada) return;
        teclas.add(codigo);
        if (codigo == EspelhoTexto.VK_BACK) aoApagar(1);
    }
    @Implementation protected static String textoPedido() { return pedidos.poll(); }
    @Implementation protected static void textoPronto(int id, String texto, int confirmou) {
        prontos.add(id + "|" + texto + "|" + confirmou);
    }
    @Implementation protected static void aoTecladoFechado() { tecladoFechado++; }
    @Implementation protected static void aoControleRemovido(int codigo) {
        controlesRemovidos.add(codigo);
    }
    @Implementation protected static void aoDensidade(float pxPorMm) { densidade = pxPorMm; }
    @Implementation protected static void aoAreaSegura(int l, int c, int r, int b) {
        areaSegura = new int[]{l, c, r, b};
    }
    @Implementation protected static void aoAreaVisivel(int altura, int larguraVista,
                                                        int alturaVista) {
        areaVisivel = new int[]{altura, larguraVista, alturaVista};
    }
    @Implementation protected static void aoLog(String msg) {
        log.add(msg);
        System.out.println("[motor] " + msg);
    }
    @Implementation protected static void aoLogLivre(String msg) { aoLog(msg); }
    /** nunca pulsou: parado desde sempre */
    @Implementation protected static int pulsoJogoMs() {
        return pulso < 0 ? Integer.MAX_VALUE : (int) (SystemClock.uptimeMillis() - pulso);
    }

    /** limpa tudo: o Robolectric nao zera esta sombra sozinho, cada teste chama */
    public static void reiniciar() {
        editbox.setLength(0);
        teclas.clear();
        prontos.clear();
        controlesRemovidos.clear();
        log.clear();
        pedidos.clear();
        tecladoFechado = 0;
        densidade = 0;
        areaSegura = areaVisivel = null;
        pulso = -1;
    }
}
