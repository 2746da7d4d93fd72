package sole.client.updater;

/**
 * Il Loader &egrave; l'entità responsabile dell'acquisizione di
 * un {@link UpdateExecutor}. Il Loader caricherà le classi nella VM corrente.
 * 
 */
public interface Loader {

	/**
	 * Acquisisce il componente esecutore dell'aggiornamento.
	 * 
	 * @param update la descrizione dell'aggiornamento da applicare
	 * @return l'entità esecutrice dell'aggiornamento
	 * @throws ClassNotFoundException quando il tipo dell'updater configurato
	 * non può essere acquisito
	 */
	UpdateExecutor loadExecutor(Update update) throws ClassNotFoundException;

}
