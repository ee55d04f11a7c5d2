/*
 * Exercises the file-based persistence manager with a map and a vector across three manager
 * instances that all point at the same folder. Each instance registers two readers whose handlers
 * merge restored data into the public fields `groups` and `vWhatEver`. `write` pushes fresh data
 * through `storage.update`, and `save` pushes the field contents through the `writers` array.
 * `main` runs three phases in order: read with `true`, write, and close; read with `false`, save,
 * and close; read with `false` again, then write. Status is printed to stderr after each phase.
 */
package COM.welnera.persistency.test;

import COM.welnera.persistency.DataPersistencyWriter;
import COM.welnera.persistency.IPersistencyManager;
import COM.welnera.persistency.file.FileObjectSerializationPersistenceManager;
import COM.welnera.persistency.file.ObjectPersistencyReader;
import COM.welnera.persistency.file.ObjectPersistencyWriter;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

  public class persistencyTest      { 
      /**
       * Uses the name "Groups", which the writers also use; each restored object is merged into
       * `groups`, so reading twice accumulates keys rather than replacing them.
       */
      public ObjectPersistencyReader groupsReader = new 	  ObjectPersistencyReader("Groups", 1, 1, 
	     new ObjectPersistencyReader.ReaderHandler()
	  {
      public void onReadObject (Object obj)
      {
		  
        groups.putAll((HashMap)obj);
       	    
 		  
	  }
      public void onImportObject (Object obj)
      {
	  }
	     });
/**
 * Paired by name with the "whatEver" writers; `addAll` keeps duplicates, so repeated reads can
 * repeat elements in `vWhatEver`.
 */
public ObjectPersistencyReader whatEverReader = new 	  ObjectPersistencyReader("whatEver", 1, 1, 
	     new ObjectPersistencyReader.ReaderHandler()
	  {
      public void onReadObject (Object obj)
      {
		  
        vWhatEver.addAll((Vector)obj);
       	    
 		  
	  }
      public void onImportObject (Object obj)
      {
	  }
	     });
  
      public HashMap groups = new HashMap();
    
      public Vector vWhatEver = new Vector(); 
        
      public IPersistencyManager storage = null;
 
      public String storageFolder; 
      /**
       * Field initializers run in textual order, so `groups` and `vWhatEver` already exist here
       * and the writers wrap those same instances that the read handlers fill.
       */
      DataPersistencyWriter[] writers =
      {
          new ObjectPersistencyWriter(groups, "Groups", 1),
          new ObjectPersistencyWriter(vWhatEver, "whatEver" , 1)
      };
  
      public persistencyTest(String dir)  
      {
          storageFolder = dir;
          storage = new FileObjectSerializationPersistenceManager();
          
          storage.registerReaderHandler(groupsReader);
          storage.registerReaderHandler(whatEverReader);
      }

      
      /**
       * Builds new data for the given index and hands it to `storage.update`; any exception is
       * printed and swallowed, so callers always return normally.
       */
      public void write(int index)
      {
          try
          {     
              // These locals shadow the fields of the same names, so the data sent here is not
              // placed into `groups` or `vWhatEver` by this method.
              HashMap groups =new HashMap();
              Vector whatEver =new Vector(); 
              // For example, index 2 gives the keys "a2", "b2" and "c2" and, below, the elements
              // "v1-2", "v2-2" and "v3-2".
              groups.put("a"+index,"a1");
              groups.put("b"+index,"b1");
              groups.put("c"+index,"c1");
              
              whatEver.add("v1-"+index);
              whatEver.add("v2-"+index);
              whatEver.add("v3-"+index);
             
              DataPersistencyWriter[] writers =
              {
                  new ObjectPersistencyWriter(groups, "Groups", 1),
                  new ObjectPersistencyWriter(whatEver, "whatEver" , 1)
              };
              storage.update(writers);

          }
          catch (Exception e)
          {
          System.out.println("Exeption"+e);
          e.printStackTrace();
          }

          return;
       }
     

 
    public void printStatus()
    {
 
        System.err.println("Groups Hash:"+groups.toString());
        System.err.println("WhatEver Vector :"+vWhatEver.toString());
        return;
    }

  
      public   static   void   main(String[]   args)   {
          try
          {
              int num=5;
              persistencyTest t = new persistencyTest("c:/temp/repositoryTest/c");
              t.storage.read(new File(t.storageFolder), true);
              t.write(1);
              t.write(2);
              t.write(3);
              t.printStatus();
              t.storage.close();
              t=null;

              t = new persistencyTest("c:/temp/repositoryTest/c");
              t.storage.read(new File(t.storageFolder), false);
              System.err.println("after read-------");
              t.printStatus();
              System.err.println("----------");
              // Saves the field contents, which are only what the preceding read merged in through
              // the handlers.
              t.storage.save(t.writers);
              System.err.println("after save-------");
              t.storage.close();
              t.printStatus(); 

              t=null;
              // The third instance reads the saved state back before appending indexes 4 to 6.
              t = new persistencyTest("c:/temp/repositoryTest/c");
              t.storage.read(new File(t.storageFolder), false);

              System.err.println("after read2-------");
              t.printStatus(); 
              t.write(4); 
              t.write(5); 
              t.write(6); 
              System.err.println("after read2 update-------");
              t.printStatus();



          }
          catch (Exception e)
          {
              System.out.println("Exeption"+e);
              e.printStackTrace();
          }
        
  
    }
  }
