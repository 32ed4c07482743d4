package br.com.zenrivik.jogo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Servico em primeiro plano que mantem o jogo conectado enquanto o app
 * esta em segundo plano com sessao ativa. iniciar() liga, parar() desliga.
 */
public final class Conexao extends Service {

    private static final int NOTIFICACAO = 7101;
    private static final String CANAL = "conexao";
    private static final int COR = 0xFFC89A3C;
    // teto de seguranca da trava de CPU (15 min)
    private static final long TETO_TRAVA_MS = 15L * 60 * 1000;

    /**
     * This is what the game currently wants. onStartCommand rereads it, because parar() may run
     * before the service is up.
     */
    private static boolean desejado;
    /**
     * This is set in onCreate and cleared in onDestroy only if it still points to that instance.
     */
    private static Conexao atual;
    /** start do servico ja emitido e o onStartCommand ainda nao rodou:
     *  evita pedir o servico de novo nesta janela. */
    private static boolean pendente;

    private PowerManager.WakeLock trava;
    private boolean emPrimeiroPlano;

    /** pede o servico, se ainda nao estiver pedido nem em primeiro plano. */
    static void iniciar(Context ctx) {
        desejado = true;
        if (pendente) return; // a janela acima: o onStartCommand cuida
        Conexao existente = atual;
        // The service is already in the foreground, so no new start request is needed.
        if (existente != null && existente.emPrimeiroPlano) return;
        // canal de notificacao é obrigatorio desde o Android 8; sem ele o
        // servico nao sobe, mas o jogo segue normalmente
        if (!prepararCanal(ctx)) {
            Nativo.registrar(
                "[conexao] sem canal de notificacao: servico nao iniciado");
            return;
        }
        try {
            Intent i = new Intent(ctx, Conexao.class);
            if (Build.VERSION.SDK_INT >= 26) {
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
            // This is set only after the start call succeeds. If the call throws, pendente stays
            // false and the next iniciar() tries again.
            pendente = true;
            Nativo.registrar(
                "[conexao] servico pedido: jogo em segundo plano com sessao ativa");
        } catch (Throwable t) {
            // nunca derruba o app por causa disto
            Nativo.registrar("[conexao] o sistema recusou o servico: " + t);
        }
    }

    /** jogo de volta ou sessao encerrada: encerra o servico em primeiro plano. */
    static void parar() {
        desejado = false;
        Conexao vivo = atual;
        // A service that is still pending is not stopped here. Its onStartCommand sees desejado ==
        // false and shuts down.
        if (vivo != null && vivo.emPrimeiroPlano) {
            vivo.encerrar("jogo de volta ou sessao encerrada");
        }
    }

    private static boolean prepararCanal(Context ctx) {
        // Before API 26 there are no channels, so nothing needs preparing.
        if (Build.VERSION.SDK_INT < 26) return true;
        try {
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            NotificationChannel canal = new NotificationChannel(
                CANAL, "Conexão com o jogo", NotificationManager.IMPORTANCE_LOW);
            canal.setDescription(
                "Mantém o RoG Tale conectado enquanto você usa outro aplicativo.");
            canal.setShowBadge(false);
            nm.createNotificationChannel(canal);
            // Success is judged by reading the channel back, not by the create call.
            return nm.getNotificationChannel(CANAL) != null;
        } catch (Throwable ignored) {}
        return false;
    }

    @Override public void onCreate() {
        super.onCreate();
        atual = this;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        pendente = false;
        // startForeground comes first: after startForegroundService the system expects it within a
        // few seconds.
        if (!emPrimeiroPlano) entrarEmPrimeiroPlano();
        // sem primeiro plano, ou o jogo ja voltou enquanto o servico subia:
        // encerra sem pedir trava
        if (!desejado || !emPrimeiroPlano) {
            encerrar(emPrimeiroPlano ? "jogo voltou antes do servico subir"
                                     : "primeiro plano recusado");
            return Service.START_NOT_STICKY;
        }
        // The wake lock is taken only when the service is both wanted and in the foreground.
        segurarTrava();
        // sem START_STICKY: se o sistema matar, o servico nao e recriado
        return Service.START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        soltarTrava();
        emPrimeiroPlano = false;
        // A newer instance may already have replaced atual, so it is cleared only if it is still
        // this one.
        if (atual == this) atual = null;
        super.onDestroy();
    }

    private void entrarEmPrimeiroPlano() {
        try {
            Notification n = montarNotificacao();
            if (Build.VERSION.SDK_INT >= 34) {
                // From API 34 the foreground service type is passed explicitly.
                startForeground(NOTIFICACAO, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICACAO, n);
            }
            emPrimeiroPlano = true;
            Nativo.registrar("[conexao] servico em primeiro plano");
        } catch (Throwable t) {
            Nativo.registrar("[conexao] startForeground falhou: " + t);
        }
    }

    @SuppressWarnings("deprecation")
    private Notification montarNotificacao() {
        // This makes sure the channel exists before the builder refers to CANAL.
        if (Build.VERSION.SDK_INT >= 26) prepararCanal(this);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CANAL)
            : new Notification.Builder(this);
        if (Build.VERSION.SDK_INT < 26) {
            // Android antigos: prioridade baixa, como o canal LOW
            b.setPriority(Notification.PRIORITY_LOW);
        }
        b.setSmallIcon(android.R.drawable.stat_notify_sync_noanim);
        b.setContentTitle("RoG Tale continua conectado");
        b.setContentText("Toque para voltar ao jogo.");
        // tocar a notificacao leva de volta para a Atividade
        Intent principal = new Intent(this, Atividade.class);
        principal.setAction(Intent.ACTION_MAIN);
        principal.addCategory(Intent.CATEGORY_LAUNCHER);
        principal.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // PendingIntents on Android 12+ must declare mutability. UPDATE_CURRENT reuses request
        // code 0.
        b.setContentIntent(PendingIntent.getActivity(this, 0, principal,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        b.setOngoing(true);
        b.setShowWhen(false);
        b.setOnlyAlertOnce(true);
        b.setCategory(Notification.CATEGORY_SERVICE);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        b.setColor(COR);
        return b.build();
    }

    private void segurarTrava() {
        // PARTIAL_WAKE_LOCK com a tela apagada; sempre com tempo limite
        try {
            if (trava == null) {
                PowerManager pm = (PowerManager)
                    getSystemService(Context.POWER_SERVICE);
                if (pm == null) return;
                trava = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "zenrivik:conexao");
                // Without reference counting, repeated acquires do not stack, and one release
                // frees the lock.
                trava.setReferenceCounted(false);
            }
            // Each acquire restarts the 15 min (900000 ms) timeout. After that the CPU may sleep
            // even with the service alive.
            trava.acquire(TETO_TRAVA_MS);
        } catch (Throwable t) {
            Nativo.registrar("[conexao] sem trava de CPU: " + t);
        }
    }

    private void soltarTrava() {
        try {
            if (trava != null && trava.isHeld()) trava.release();
        } catch (Throwable ignored) {}
    }

    private void encerrar(String motivo) {
        soltarTrava();
        if (emPrimeiroPlano) {
            // This is cleared first, so a later parar() does not try to stop the service again.
            emPrimeiroPlano = false;
            try {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } catch (Throwable ignored) {}
        }
        try { stopSelf(); } catch (Throwable ignored) {}
        Nativo.registrar("[conexao] servico parado (" + motivo + ")");
    }
}
