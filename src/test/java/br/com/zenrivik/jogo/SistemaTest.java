package br.com.zenrivik.jogo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class SistemaTest {
    private ActivityController<Atividade> c;
    private Atividade a;
    private ServiceController<Conexao> servico;

    @Before public void iniciar() {
        Nativo.sessaoOnline = false;
        c = Robolectric.buildActivity(Atividade.class).setup();
        a = c.get();
    }

    // o servico passa pelo ciclo inteiro: os campos estaticos de Conexao ficam limpos
    @After public void encerrar() {
        if (servico != null) servico.destroy();
        Nativo.sessaoOnline = false;
    }

    /** roda o servico pedido como o Android faria */
    private ShadowService rodarServicoPedido() {
        Intent pedido = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(pedido);
        servico = Robolectric.buildService(Conexao.class, pedido).create().startCommand(0, 1);
        return shadowOf(servico.get());
    }

    @Test public void vibrarENotificacao() {
        Nativo.vibrar(150);
        assertEquals(150, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE))
            .getMilliseconds());
        Nativo.pedirNotificacao();
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
            .contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test public void sessaoEmSegundoPlanoMantemOServicoAteOJogoVoltar() {
        Nativo.definirSessao(true);
        c.pause().stop();
        ShadowService s = rodarServicoPedido();
        Notification n = s.getLastForegroundNotification();
        assertEquals("conexao", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Atividade.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        PowerManager.WakeLock trava = ShadowPowerManager.getLatestWakeLock();
        assertTrue(trava.isHeld());

        c.start();
        assertTrue(s.isStoppedBySelf());
        assertFalse(trava.isHeld());
    }

    @Test public void sessaoEncerradaEmSegundoPlanoParaOServico() {
        Nativo.definirSessao(true);
        c.pause().stop();
        ShadowService s = rodarServicoPedido();
        Nativo.definirSessao(false);
        assertTrue(s.isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void semSessaoNadaEPedido() {
        c.pause().stop();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test public void jogoVoltaAntesDoServicoSubir() {
        Nativo.definirSessao(true);
        c.pause().stop();
        c.start();
        ShadowService s = rodarServicoPedido();
        assertTrue(s.isStoppedBySelf());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }
}
