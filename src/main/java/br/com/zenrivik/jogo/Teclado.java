package br.com.zenrivik.jogo;

public interface Teclado {
    /**
     * These are the values accepted by mostrarModo's tipo.
     */
    int TEXTO = 0;
    int CONTA = 1;
    int SENHA = 2;

    void mostrar(boolean mostrar, boolean senha);

    /** tipo: TEXTO, CONTA ou SENHA. */
    void mostrarModo(boolean mostrar, int tipo);
}
