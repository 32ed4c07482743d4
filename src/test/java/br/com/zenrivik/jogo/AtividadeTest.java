package br.com.zenrivik.jogo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowInsets;

import java.time.Duration;
import java.util.List;

import motor.Motor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AtividadeTest {
    private ActivityController<Atividade> c;
    private Atividade a;

    @Before public void iniciar() {
        Nativo.sessaoOnline = false;
        Motor.reiniciar();
        c = Robolectric.buildActivity(Atividade.class).setup();
        a = c.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void inicioPreencheAsPontesEInformaOMotor() {
        assertSame(a, Nativo.sistema);
        assertSame(a, Nativo.teclado);
        assertSame(a, Ativos.atividade);
        assertTrue(Motor.densidade > 0);
        assertArrayEquals(new int[]{0, 0, a.raiz.getWidth(), a.raiz.getHeight()},
            Motor.areaSegura);
        // de volta ao jogo, o motor recebe de novo o que ja foi medido
        c.pause();
        Motor.densidade = 0;
        c.resume();
        assertTrue(Motor.densidade > 0);
        c.pause().stop().destroy();
        assertNull(Nativo.sistema);
        assertNull(Nativo.teclado);
        assertNull(Ativos.atividade);
    }

    @Test public void avisoDeCargaVemDeOutraThread() throws Exception {
        Thread t = new Thread(() -> Ativos.aviso("Baixando 3 de 10"));
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.aviso.getVisibility());
        assertEquals("Baixando 3 de 10", a.aviso.getText().toString());
        Ativos.aviso("");
        assertEquals(View.GONE, a.aviso.getVisibility());
    }

    @Test public void insetsDoTecladoEControleRemovidoChegamAoMotor() {
        int altura = a.raiz.getHeight();
        a.raiz.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 200)).build());
        assertArrayEquals(new int[]{altura - 200, a.raiz.getWidth(), altura}, Motor.areaVisivel);
        assertEquals(0, Motor.tecladoFechado);
        a.raiz.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(altura, Motor.areaVisivel[0]);
        assertEquals(1, Motor.tecladoFechado);

        // o sistema avisa que a lista de dispositivos perdeu o 5
        Object global = ReflectionHelpers.callStaticMethod(
            ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "android.hardware.input.InputManagerGlobal"), "getInstance");
        SparseArray<Object> lista = ReflectionHelpers.getField(global, "mInputDevices");
        lista.put(1, null);
        lista.put(5, null);
        ReflectionHelpers.callInstanceMethod(global, "onInputDevicesChanged",
            ClassParameter.from(int[].class, new int[]{1, 0}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(5), Motor.controlesRemovidos);
    }

    @Test public void voltarVaiAoMotorSoEnquantoEleResponde() {
        Motor.pulsar();
        a.onBackPressed();
        assertEquals(List.of(EspelhoTexto.VK_ESCAPE), Motor.teclas);
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(
            Duration.ofMillis(Atividade.PULSO_MAXIMO_MS + 1));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
