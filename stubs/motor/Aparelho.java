/*
 * O inicio, no lugar de um aparelho Android: lanca a Atividade no Robolectric
 * como o Android faria (create, start, resume), com o substituto do motor,
 * imprime o que o motor recebeu e as views na tela, e fecha.
 * mvn -B test -Dtest=Aparelho
 */
package motor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.zenrivik.jogo.Atividade;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Aparelho {
    @Test public void iniciar() {
        ActivityController<Atividade> c =
            Robolectric.buildActivity(Atividade.class).create().start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("densidade (px/mm): " + Motor.densidade);
        System.out.println("area segura: " + Arrays.toString(Motor.areaSegura));
        System.out.println("area visivel: " + Arrays.toString(Motor.areaVisivel));
        System.out.println("log: " + Motor.log);
        System.out.println("na tela:");
        mostrar(c.get().getWindow().getDecorView(), "  ");
        c.pause().stop().destroy();
    }

    private static void mostrar(View v, String recuo) {
        System.out.println(recuo + v.getClass().getSimpleName() + " " + v.getWidth() + "x"
            + v.getHeight() + (v.getVisibility() == View.VISIBLE ? "" : " (escondida)")
            + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) mostrar(g.getChildAt(i), recuo + "  ");
        }
    }
}
