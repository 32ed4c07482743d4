package br.com.zenrivik.jogo;

/** Pontes JNI com o motor nativo. */
public final class Nativo {
    private Nativo() {}

    /** Preenchido pela Atividade: servicos do Android chamados pelo C. */
    public static volatile Sistema sistema;
    /** Ultimo estado de sessao informado pelo motor. */
    public static volatile boolean sessaoOnline;
    /** Preenchido pela Atividade: a ponte entre o IME Android e os editboxes. */
    public static volatile Teclado teclado;

    public static native void aoAreaVisivel(int altura, int larguraVista, int alturaVista);
    public static native void aoApagar(int apagarApos);
    public static native void aoTecla(int codigo, boolean pressionada);
    public static native void aoTexto(String texto);
    public static native void aoTecladoFechado();
    public static native String textoPedido();
    public static native void textoPronto(int id, String texto, int confirmou);
    /**
     * Avisa o motor que um controle foi desconectado. Se a biblioteca nativa
     * nao tiver o evento, apenas registra no log, sem derrubar o cliente.
     */
    public static void controleRemovido(int codigo) {
        try {
            aoControleRemovido(codigo);
        } catch (UnsatisfiedLinkError ainda_nao_existe) {
            registrar("[controle] evento de desconexao indisponivel neste codigo");
        }
    }
    public static native void aoControleRemovido(int codigo);

    /** Idade em ms do ultimo pulso do motor. */
    public static native int pulsoJogoMs();
    /** verdadeiro se o motor pulsou ha no maximo idadeMax ms */
    static boolean jogoRespondendo(int idadeMax) {
        int idade = pulsoJogo();
        // A -1 (JNI failure) counts as not responding. Age 0 counts as responding.
        return idade >= 0 && idade <= idadeMax;
    }
    // -1 se a chamada JNI falhar
    static int pulsoJogo() {
        try { return pulsoJogoMs(); }
        catch (Throwable t) { return -1; }
    }

    /** Reporta ao motor a area visivel da janela. */
    static void areaVisivel(int altura, int larguraVista, int alturaVista) {
        try { aoAreaVisivel(altura, larguraVista, alturaVista); }
        catch (Throwable ignorado) {}
    }

    // registrar cai em aoLog se aoLogLivre falhar; chamada JNI perdida
    // nao mata o processo
    static void log(String msg) {
        try { aoLog(msg); } catch (Throwable ignored) {}
    }
    static void registrar(String msg) {
        // If both log calls fail, the message is dropped.
        try { aoLogLivre(msg); } catch (Throwable t) { log(msg); }
    }
    public static native void aoLog(String msg);
    public static native void aoLogLivre(String msg);

    // Densidade fisica da tela (px por mm), guardada para reenvio.
    private static volatile float pxPorMm = 0f;
    /** retangulo seguro em pixels (esquerda, cima, direita, base), guardado
     *  para reenvio. */
    private static volatile int[] areaSegura = null;
    static void informarDensidade(float porMm) {
        // The value is stored before the JNI call, so reenviar() can replay it even if this call
        // failed.
        pxPorMm = porMm;
        try { aoDensidade(porMm); } catch (Throwable ignored) {}
    }
    static void informarAreaSegura(int l, int c, int r, int b) {
        // A new array each time means reenviar() always reads four values from the same call.
        areaSegura = new int[]{l, c, r, b};
        try { aoAreaSegura(l, c, r, b); } catch (Throwable ignored) {}
    }
    /** Reenvia ao motor a densidade e a area segura ja capturadas. */
    public static void reenviar() {
        // Zero means density was never informed.
        if (pxPorMm > 0) {
            try { aoDensidade(pxPorMm); } catch (Throwable ignored) {}
        }
        int[] a = areaSegura;
        if (a != null) {
            try { aoAreaSegura(a[0], a[1], a[2], a[3]); } catch (Throwable ignored) {}
        }
    }
    public static native void aoDensidade(float pxPorMm);
    public static native void aoAreaSegura(int l, int c, int r, int b);

    /** Guarda o estado de sessao e o repassa ao Sistema, se houver. */
    public static void definirSessao(boolean conectada) {
        // This is stored even when there is no Sistema yet, so the state can still be read later.
        sessaoOnline = conectada;
        Sistema ponte = sistema;
        if (ponte == null) return;
        try { ponte.sessaoMudou(conectada); } catch (Throwable ignorado) {}
    }

    // ---- pontes Java chamadas pelo C (estilo JNI) ----
    public static void vibrar(int ms) {
        Sistema s = sistema;
        if (s == null) return;
        try { s.vibrar(ms); } catch (Throwable ignored) {}
    }

    public static void pedirNotificacao() {
        Sistema s = sistema;
        if (s == null) return;
        try { s.pedirNotificacao(); } catch (Throwable ignored) {}
    }

    public static void pedirTeclado(boolean mostrar, boolean senha) {
        Teclado t = teclado;
        // Unlike vibrar, exceptions from Teclado are not caught here.
        if (t != null) t.mostrar(mostrar, senha);
    }

    public static void pedirTecladoModo(boolean mostrar, int modo) {
        Teclado t = teclado;
        if (t != null) t.mostrarModo(mostrar, modo);
    }
}
