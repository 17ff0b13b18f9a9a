/*
 * Collects the download URLs of visited tiles into a SaverManager until a limit is reached. For
 * each layer passed to visitTile, every URL from getDownloadURLs has its path handed to
 * addTileImage. The counter is raised once per URL, not once per tile, and getNumOfTiles exposes
 * it.
 */
package com.evvovio.trip.commons.model;

import com.evvovio.trip.commons.basic.SaverManager;

import java.util.ArrayList;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.ITileVisitor;
import org.alnezo.mobile.generated.Layer;
import org.alnezo.mobile.generated.Tile;
import org.alnezo.mobile.generated.URL;

public class TileVisitorCacheForSaveSectorOfCurrentTrip
         implements
            ITileVisitor {
   private final G3MContext  _context;
   private SaverManager 	_saverManager;
   private final int         _maxNumOfTiles;
   private int               _numOfTiles;

   public TileVisitorCacheForSaveSectorOfCurrentTrip(G3MContext context,SaverManager saver,
            int maxNumOfTiles) {
      this._context = context;
      this._saverManager = saver;
      this._maxNumOfTiles = maxNumOfTiles;
      this._numOfTiles = 0;
   }

   public final int getMaxNumOfTiles() {
      return _maxNumOfTiles;
   }

   public final int getNumOfTiles() {
      return _numOfTiles;
   }

   @Override
   public final void visitTile(ArrayList<Layer> layers,
            Tile                            tile) {
      final int numLayers = layers.size();
      // The limit is tested once per tile, before its layers are walked, so the count can end
      // above _maxNumOfTiles by up to one tile's URLs. For example, with max 10, count 9 and 3
      // URLs, it ends at 12.
      if (_numOfTiles < _maxNumOfTiles) {
         for (int i = 0; i < numLayers; i++) {
            Layer layer = layers.get(i);
  
            final ArrayList<URL> result = layer.getDownloadURLs(tile);
            final int numUrls = result.size();
            for (int j = 0; j < numUrls; j++) {
            	_saverManager.addTileImage(result.get(j)._path);
       
               
    		   _numOfTiles ++;
            }
         }
      }
   }

   /**
    * Nothing to release: the context and SaverManager are only held, not disposed.
    */
   @Override
   public void dispose() {
   }
}
