package br.com.zenrivik.jogo;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtivosTest {
    private static final byte[] CORPO = "ativo de teste".getBytes(StandardCharsets.UTF_8);
    @Rule public TemporaryFolder pasta = new TemporaryFolder();
    private HttpServer servidor;
    private final AtomicInteger pedidos = new AtomicInteger();
    private String base;
    private final CountDownLatch largados = new CountDownLatch(2);

    @Before public void subir() throws Exception {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", troca -> {
            pedidos.incrementAndGet();
            String caminho = troca.getRequestURI().getPath();
            // /instavel derruba a conexao de todo pedido que nao traga "Connection: close"
            if (caminho.equals("/instavel") && !"close".equalsIgnoreCase(
                    troca.getRequestHeaders().getFirst("Connection"))) {
                troca.close();
                return;
            }
            if (caminho.equals("/sem-fim")) {
                // corpo sem fim: so termina quando o cliente fecha a conexao
                troca.sendResponseHeaders(200, 0);
                byte[] bloco = new byte[65536];
                try {
                    while (true) troca.getResponseBody().write(bloco);
                } catch (IOException e) {
                    largados.countDown();
                }
                return;
            }
            if (caminho.equals("/falta")) {
                troca.sendResponseHeaders(404, -1);
            } else {
                troca.sendResponseHeaders(200, CORPO.length);
                troca.getResponseBody().write(CORPO);
            }
            troca.close();
        });
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.start();
        base = "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    @After public void descer() { servidor.stop(0); }

    @Test public void baixarDevolveOCorpoOuNullComOErro() {
        assertArrayEquals(CORPO, Ativos.baixar(base + "/ativo"));
        assertNull(Ativos.baixar(base + "/falta"));
        assertEquals("HTTP 404", Ativos.ultimoErro());
    }

    @Test public void baixarArquivoSoPromoveOTamanhoCerto() throws Exception {
        File destino = new File(pasta.getRoot(), "ativo.bin");
        File parcial = new File(destino.getPath() + ".parcial");
        assertEquals(200, Ativos.baixarArquivo(base + "/ativo", destino.getPath(), CORPO.length));
        assertArrayEquals(CORPO, Files.readAllBytes(destino.toPath()));
        assertFalse(parcial.exists());

        File errado = new File(pasta.getRoot(), "errado.bin");
        assertEquals(-2, Ativos.baixarArquivo(base + "/ativo", errado.getPath(), 999));
        assertFalse(errado.exists());
        assertFalse(new File(errado.getPath() + ".parcial").exists());
    }

    @Test public void semComoGravarFechaAConexao() throws Exception {
        File destino = new File(pasta.getRoot(), "nao-existe/ativo.bin");
        assertEquals(-1, Ativos.baixarArquivo(base + "/sem-fim", destino.getPath(), 0));
        assertTrue(largados.await(10, TimeUnit.SECONDS));
    }

    @Test public void falhaNaPrimeiraTentativaERepetidaComConexaoNova() {
        assertArrayEquals(CORPO, Ativos.baixar(base + "/instavel"));
        assertTrue(pedidos.get() >= 2);
        File destino = new File(pasta.getRoot(), "instavel.bin");
        assertEquals(200, Ativos.baixarArquivo(base + "/instavel", destino.getPath(), 0));
        assertTrue(destino.exists());
    }
}
