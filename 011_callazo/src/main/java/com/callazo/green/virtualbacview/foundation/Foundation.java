package com.callazo.green.virtualbacview.foundation;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.virtualbacview.foundation.event.EventHandler;
import com.callazo.green.virtualbacview.foundation.grunts.GruntDirector;
import com.callazo.green.virtualbacview.foundation.grunts.RestartGrunt;

public class Foundation {

	
	/**
	 * Class that will handle all the events generated in the application. 
	 * @return Foundation's Event Handler
	 */
	public EventHandler getEventHandler(){return eventHandler;}
	private EventHandler eventHandler;
	
	/**
	 * Object that paints the virtual bacview
	 * @return the paintable Virtual Bacview 
	 */
	public VirtualBacview getVirtualBacview() {return virtualBacview;}
	private VirtualBacview virtualBacview;
	
	/**Grunt Director will manage all Grunts running on there own threads*/
	public GruntDirector getGruntDirector(){ return gruntDirector;}
	private GruntDirector gruntDirector;

	private boolean isStarted = false;
	
	/**
	 * @return true if the Foundation object is started, false otherwise
	 */
	public boolean isStarted(){ return isStarted; }
	
	/**
	 * Intiiate the Foundation with a InternationalizationLord for internationalization
	 * @param internationalizationLord gives access to localization support for this application
	 */
	public Foundation(InternationalizationLord internationalizationLord){
		init(internationalizationLord);
	}
	
	private void init(InternationalizationLord internationalizationLord){
		// The observer is registered before virtualBacview is assigned, so a language change in
		// between would hit a null field.
		internationalizationLord.addInternationalizationObserver(foundatioinInternationalizationObserver, true);
		
		this.virtualBacview 	= new VirtualBacview(internationalizationLord.getCurrentApplicationLanguageInfo());
		this.gruntDirector		= new GruntDirector(this);
		this.eventHandler		= new EventHandler(gruntDirector);
    }
	
	
	private class FoundatioinInternationalizationObserver implements InternationalizationObserver{
		public void languageInfoChanged(LanguageInfo languageInfo) {
			virtualBacview.languageInfoChanged(languageInfo);
		}		
	}
	private FoundatioinInternationalizationObserver foundatioinInternationalizationObserver = new FoundatioinInternationalizationObserver();
	
	/**
	 * Start the overhead objects that all run application contexts need to run correctly.
	 * @param languageInfo the application's language info object
	 * This code will start immediately, if a fail occurs with in the start operations, 
	 *        all exceptions will be caught and a start error will be thrown
	 */
	public void start(LanguageInfo languageInfo){
		// Set before initialisation, so it stays true even when start reports an error.
		isStarted = true;

		try {
			initHelp();

			notifyStartComplete();
		} catch (Exception e) {
			notifyOfStartError(languageInfo.getText("virtualbacview.start.error.message"));
		}
	}
	
	/**
	 * Initializes the product help.
	 */
	public void initHelp() throws Exception {
		CJProduct.initProduct(CJProduct.Product.BACVIEW, false);
		
	}
	/**
	 * Stop all threads associated with the foundations operational context and notify those on the 
	 * application viewing context 
	 */
	public void stop(){
		((RestartGrunt)gruntDirector.getGrunt(RestartGrunt.class)).stop();
		notifyOfStopComplete();
		
		// Ends the JVM with status 100 right after notifying; observers queued on the event thread
		// may never run.
		System.exit(100);
	}

	private ObservableOverlord foundationObservers = new ObservableOverlord();
	/**
	 * Add Observers to be notified of Foundation events
	 * @param observer
	 */
	public void addFoundationObserver(FoundationObserver observer, boolean inEventQueue){
		foundationObservers.addObserver(observer, inEventQueue);
	}
	
	private void notifyOfStartError(final String errorMessage){ 
		foundationObservers.notifyObservers(new ObserverNotification(){
			public void notify(Object observer) {
				((FoundationObserver)observer).startError(errorMessage);
			}
		});
	}
	
	private void notifyStartComplete(){
		foundationObservers.notifyObservers(new ObserverNotification(){
			public void notify(Object observer) {
				((FoundationObserver)observer).startComplete();
			}
		});
	}
	
	private void notifyOfStopComplete(){
		foundationObservers.notifyObservers(new ObserverNotification(){
			public void notify(Object observer) {
				((FoundationObserver)observer).stopComplete();				
			}
		});
	}

	public static interface FoundationObserver{
		
		/**
		 * All error thrown during Foundations operational mode will be caught and displayed on a main thread
		 * @param error the text to be displayed as an error
		 * WARNING If this method is called, do not assume that any thread has been stopped 
		 */
		public void startError(String error);
		
		/**Once the operational context has started, notify observers of foundation start*/
		public void startComplete();
		
		/**Once the all theads have been stopped, notify observers of foundation stop*/
		public void stopComplete();
	}
}
