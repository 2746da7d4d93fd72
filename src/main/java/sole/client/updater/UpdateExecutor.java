package sole.client.updater;

/**
 * L'{@link UpdateExecutor} è un componente in grado di applicare 
 * un {@link Update} al {@link Client} che lo gestisce.
 * L'interfaccia utilizzata per l'esecuzione dell'aggiornamento dovrà
 * consentire a {@link Updater} di
 * rilevare al termine dell'aggiornamento se sia riuscito o meno,
 * e dare indicazioni di correzione in caso negativo.
 * 
 *
 */
public interface UpdateExecutor {

	/**
	 * Esegui l'applicazione del pacchetto di aggiornamento.
	 * Il componente è tenuto ad aggiornare il client.
	 * 
	 * @param update l'aggiornamento da applicare
	 * @param client il client da aggiornare
	 * @return il resoconto dell'aggiornamento
	 */
	public ExecutionResult execute(Update update, Client client);

}
