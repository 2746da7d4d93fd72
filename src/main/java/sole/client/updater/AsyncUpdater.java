package sole.client.updater;

/**
 * Avvia l'aggiornamento in un thread separato, senza bloccare il chiamante.
 * 
 */
public class AsyncUpdater {

    /** 
     * Costruisce l'updater e avvia l'aggiornamento asincrono.
     */
    public static void main(String[] args) {
        // main returns right away; the worker thread carries out the update.
        Updater updater = new Factory().getUpdater();
        updater.asyncUpdate();
    }
   
}
