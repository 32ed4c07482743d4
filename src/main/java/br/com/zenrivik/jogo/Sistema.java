package br.com.zenrivik.jogo;

/**
 * Servicos do Android que o C chama por JNI, via Nativo.
 */
public interface Sistema {
    /** vibracao escolhida pelo jogo em milissegundos. */
    void vibrar(int milissegundos);

    /** Pede a permissao de notificacao. */
    void pedirNotificacao();

    /**
     * O motor informa se a sessao esta conectada.
     */
    void sessaoMudou(boolean conectada);
}
