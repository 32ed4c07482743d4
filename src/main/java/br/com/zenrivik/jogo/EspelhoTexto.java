package br.com.zenrivik.jogo;

/** Converte o texto do teclado Android nas chamadas de texto, apagar e
 *  teclas que o motor nativo entende. */
public final class EspelhoTexto {
    public static final int VK_ESCAPE = 27;
    public static final int VK_TAB = 9;
    public static final int VK_RETURN = 13;
    public static final int VK_BACK = 8;
    public static final int VK_LEFT = 37;
    public static final int VK_UP = 38;
    public static final int VK_RIGHT = 39;
    public static final int VK_DOWN = 40;
    public static final int LIMITE = 120;

    private final StringBuilder enviado = new StringBuilder();

    /** Remove surrogates (emoji), caracteres de controle e DEL, limitando o
     *  resultado a LIMITE caracteres. */
    public static String limpar(CharSequence bruto) {
        StringBuilder saida = new StringBuilder(bruto.length());
        // The limit counts kept characters. For example, 150 chars with 40 control chars yields
        // 110.
        for (int i = 0; i < bruto.length() && saida.length() < LIMITE; i++) {
            char caractere = bruto.charAt(i);
            // Each half of a surrogate pair is dropped separately, so the whole emoji goes.
            if (Character.isSurrogate(caractere) || caractere < 32
                    || caractere == 127) continue;
            saida.append(caractere);
        }
        return saida.toString();
    }

    /** Recebe o conteudo inteiro do EditText, nao um delta. A composicao
     *  continua sendo decidida pelo Android; aqui so enviamos ao motor o que
     *  mudou desde o ultimo envio (apagar + texto novo). */
    public String sincronizar(CharSequence conteudoAtual) {
        String atual = limpar(conteudoAtual);
        int prefixo = 0;
        int limite = Math.min(atual.length(), enviado.length());
        while (prefixo < limite
                && atual.charAt(prefixo) == enviado.charAt(prefixo)) prefixo++;
        int apagar = enviado.length() - prefixo;
        if (apagar > 0) Nativo.aoApagar(apagar);
        if (prefixo < atual.length()) {
            Nativo.aoTexto(atual.substring(prefixo));
        }
        enviado.setLength(0);
        enviado.append(atual);
        return atual;
    }

    public void tecla(int vk) {
        // Press then release, as one key stroke.
        Nativo.aoTecla(vk, true);
        Nativo.aoTecla(vk, false);
    }

    public void enter() {
        tecla(VK_RETURN);
        // depois de confirmar, o proximo envio parte do zero
        enviado.setLength(0);
    }

    public void proximo() {
        tecla(VK_TAB);
        enviado.setLength(0);
    }

    /** Esquece o que ja foi enviado: a proxima sincronizacao parte do zero. */
    public void reiniciar() { enviado.setLength(0); }

    /**
     * This is the length of the last text synced to the engine.
     */
    public int enviados() { return enviado.length(); }
}
