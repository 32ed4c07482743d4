package br.com.zenrivik.jogo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Baixa ativos por HTTP na JVM, a pedido do motor.
 *
 * Qualquer falha sai null (baixar) ou um codigo diferente de 200
 * (baixarArquivo); o motivo fica em ultimoErro().
 */
public final class Ativos {
    private Ativos() {}

    // repassa o aviso de carga para a Atividade, se ela existir
    static volatile Atividade atividade;
    public static void aviso(String texto) {
        Atividade a = atividade;
        if (a != null) a.avisoCarga(texto);
    }

    static {
        // These are set once at class load, before any connection opens, so every download uses
        // the keep-alive pool of up to 16 idle connections.
        System.setProperty("http.keepAlive", "true");
        System.setProperty("http.maxConnections", "16");
    }

    // por que o ultimo download desta thread falhou (pro log)
    private static final ThreadLocal<String> erro = new ThreadLocal<>();
    /**
     * This gives an empty string if nothing has failed in this thread. A successful download does
     * not reset it, so read it only right after a failure.
     */
    public static String ultimoErro() {
        String e = erro.get();
        return e == null ? "" : e;
    }

    private static HttpURLConnection abrir(String url,
                                           boolean evitarSocketMorto) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
            new URL(url).openConnection();
        c.setConnectTimeout(20000);
        c.setReadTimeout(45000);
        // resposta volta crua: sem gzip o tamanho bate com o esperado
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", "ZenriVik Android");
        c.setRequestProperty("Accept-Encoding", "identity");
        if (evitarSocketMorto) {
            // This is used only on the retry, so a pooled socket that may have caused the first
            // failure is not reused.
            c.setRequestProperty("Connection", "close");
        }
        return c;
    }

    private static void anotar(Throwable e) {
        String msg = e.getMessage();
        // The message is cut to 120 characters, e.g. "SocketTimeoutException: Read timed out".
        erro.set(e.getClass().getSimpleName()
            + (msg == null ? "" : ": " +
               (msg.length() > 120 ? msg.substring(0, 120) : msg)));
    }

    /** bytes do ativo; null em qualquer falha */
    public static byte[] baixar(String url) {
        // 2 tentativas: a segunda pede uma conexao nova ("Connection: close")
        for (int tentativa = 0; tentativa < 2; tentativa++) {
            boolean evitarSocketMorto = tentativa > 0;
            try {
                HttpURLConnection c = abrir(url, evitarSocketMorto);
                // A non-200 answer returns at once. Only thrown errors get the second attempt.
                int code = c.getResponseCode();
                if (code != 200) {
                    erro.set("HTTP " + code);
                    c.disconnect();
                    return null;
                }
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out =
                    new ByteArrayOutputStream(65536);
                byte[] buf = new byte[65536];
                try {
                    // This reads to end of stream in 64 KiB blocks. The whole body stays in
                    // memory.
                    for (int n; (n = in.read(buf)) >= 0;) out.write(buf, 0, n);
                } finally {
                    in.close();
                }
                return out.toByteArray();
            } catch (Throwable e) {
                // Any Throwable, including errors, is recorded and leads to the retry or to null.
                anotar(e);
            }
        }
        return null;
    }

    /** grava o ativo num ".parcial" e so o promove ao destino depois de
     *  conferir o tamanho, quando conhecido. Devolve 200, o codigo HTTP ou
     *  um negativo (-1 falha, -2 tamanho, -3 renomear, -4 timeout); repete
     *  uma vez em -1 e -4. */
    public static int baixarArquivo(String url, String destino,
                                    long tamanhoEsperado) {
        int ultimo = -1;
        for (int tentativa = 0; tentativa < 2; tentativa++) {
            ultimo = baixarArquivoUmaVez(
                url, destino, tamanhoEsperado, tentativa > 0);
            // HTTP codes, -2 and -3 are final. Only -1 (generic failure) and -4 (timeout) are
            // tried again, with "Connection: close".
            if (ultimo != -1 && ultimo != -4) return ultimo;
        }
        return ultimo;
    }

    private static int baixarArquivoUmaVez(String url, String destino,
                                           long tamanhoEsperado,
                                           boolean evitarSocketMorto) {
        // The partial file sits beside the destination, so the final rename stays in the same
        // directory.
        File parcial = new File(destino + ".parcial");
        try {
            HttpURLConnection c = abrir(url, evitarSocketMorto);
            int code = c.getResponseCode();
            if (code != 200) {
                erro.set("HTTP " + code);
                c.disconnect();
                return code;
            }
            InputStream in = c.getInputStream();
            FileOutputStream out = null;
            long copiados = 0;
            try {
                // This truncates any ".parcial" left by an earlier attempt.
                out = new FileOutputStream(parcial);
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) >= 0;) {
                    out.write(buf, 0, n);
                    copiados += n;
                }
            } finally {
                if (out != null) out.close();
                in.close();
            }
            // The size is checked only when tamanhoEsperado > 0. For example, expected 1000 and
            // copied 900 returns -2 with "tamanho 900 de 1000".
            if (tamanhoEsperado > 0 && copiados != tamanhoEsperado) {
                erro.set("tamanho " + copiados + " de " + tamanhoEsperado);
                parcial.delete();
                return -2;
            }
            // destino is written only through this rename, so a failed download never leaves a
            // partial body under the final name.
            if (!parcial.renameTo(new File(destino))) {
                erro.set("renomear falhou");
                parcial.delete();
                return -3;
            }
            return 200;
        } catch (SocketTimeoutException e) {
            // timeout tem codigo proprio: nunca promove um parcial
            anotar(e);
            // The timeout can strike mid-copy, when ".parcial" already holds part of the body.
            parcial.delete();
            return -4;
        } catch (Throwable e) {
            anotar(e);
            parcial.delete();
            return -1;
        }
    }
}
