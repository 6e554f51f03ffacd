/*
 * Describes one navigation query: its kind ("relation", "SR" or "path"), direction, rel and bo
 * types or role and semantics, mode and iteration count, and optionally order groups of
 * sub-queries. getSignature and the two old signature parts build string keys from the
 * kind-specific fields. doCheckQueryDefinition validates the fields, delegating to the sub-queries
 * when any exist, and prints an error line for each rule broken.
 */
package com.lanvebex.enorelnav.services;

import jakarta.json.JsonArray;

import java.util.ArrayList;

public class ENOMAPQueryDefinition {
	
	 /**
	  * The default "none" fails the from/to check in doCheckQueryDefinition, so a direction must
	  * be set before validation can pass.
	  */
	 public String myDirection = "none" ; 	  	
 	
	 /**
	  * Only "relation", "SR" and "path" are recognised by the signature and check methods. Any
	  * other value gives an empty signature and fails validation.
	  */
	 public String myKind = "none" ;
	 
	 public int  myIteration =1 ;
	 
	 public String  myrel_type = "" ;
	 public String  mybo_type = "" ;
	 public String  mysemantics = "" ;
	 public String  myrole = "" ;	
	 
	 public String myMode = "" ; 		
	 public String myPathType = "" ; 		

	 public boolean myIsSubDefinition = false ;
	 
	 /**
	  * When non-empty, the query counts as complex, and validation checks only the sub-queries,
	  * not this object's own fields.
	  */
	 public ArrayList<ENOMAPQueryDefinitionOrder> mySubDefinition= new ArrayList<ENOMAPQueryDefinitionOrder>() ;
	 
	 /**
	  * Left null by both constructors; it must be assigned directly.
	  */
	 public JsonArray myRelation_attributes = null ;

	 
	public ENOMAPQueryDefinition() {
		
	}
	/**
	 * Sub-definitions are copied into this object's own list, and null means none.
	 */
	public ENOMAPQueryDefinition( String theMyDirection ,
			  String theMyKind , int theMyIteration , String theMyrel_type,
				 String theMybo_type , String theMysemantics , String theMyrole , String theMyMode, String theMyPathType ,
				 ArrayList<ENOMAPQueryDefinitionOrder> theSub
		)  {
		
		myDirection = theMyDirection;
		myKind = theMyKind;
		myIteration = theMyIteration ;
		myrel_type = theMyrel_type ;
		mybo_type = theMybo_type ;
		mysemantics= theMysemantics ;
		myrole = theMyrole ;	
		myMode = theMyMode ;
		myPathType = theMyPathType ; 		
		if ( theSub != null )
		{
		  mySubDefinition.addAll(theSub) ;
		}
				
	}
	
	 @Override
	 public String toString() {
		 
		 String theRet ="\nKey : " + myKind + " -  Direction :" +  myDirection +   " - Iteration :" +  String.valueOf( myIteration ) ;
		 
		 theRet = theRet + "\n #Rel: " + myrel_type +" #Bo: " + mybo_type + " #Sem: " + mysemantics +
				 " #Ro: " + myrole + " #PathType: " + myPathType;
		 return theRet ;
	 }
		 
	 /**
	  * Joins the two kind-specific fields with "_", then appends "%" and the direction. Example:
	  * kind "relation", rel type "R", bo type "B", direction "from" gives "R_B%from"; with only
	  * "B" it gives "B%from". An empty part, including any unrecognised kind, returns "" without
	  * the direction.
	  */
	 public String getSignature() {
		    String theSignaturePart ="" ;
		    
		    if ( myKind.equals("relation") ) { 
		    	if ( ! myrel_type.isEmpty()  ) { 
		    		theSignaturePart = theSignaturePart + myrel_type ;
		    	}
		    	
		    	if (  ! mybo_type.isEmpty() ) { 
		    		if ( ! theSignaturePart.isEmpty() ) { 
		    		   theSignaturePart = theSignaturePart + "_" ;
		    		}
		    		theSignaturePart = theSignaturePart + mybo_type ;
		    	}
		    	
		    } else if (  myKind.equals("SR") ) { 
		    	if ( ! myrole.isEmpty()  ) { 
		    		theSignaturePart = theSignaturePart + myrole ;
		    	}
		    	
		    	if (  ! mysemantics.isEmpty() ) { 
		    		if ( ! theSignaturePart.isEmpty() ) { 
		    		   theSignaturePart = theSignaturePart + "_" ;
		    		}
		    		theSignaturePart = theSignaturePart + mysemantics ;
		    	}
		    	
		    } else if ( myKind.equals("path")  ) {
		    		
		    		if ( ! myPathType.isEmpty()  ) { 
		    			theSignaturePart = theSignaturePart + myPathType ;
		    		}
		    }
		    
			if ( ! theSignaturePart.isEmpty() ) { 
				theSignaturePart = theSignaturePart + "%" ;
				theSignaturePart = theSignaturePart + myDirection ;

			}
		    
		    return theSignaturePart ;
	 }
	 
	 /**
	  * First half of the key without a direction: the rel type for relations, the role for SR, the
	  * path type for paths.
	  */
	 public String getOldSignatureP1() {
		    String theSignaturePart ="" ;
		    
		    if ( myKind.equals("relation") ) { 
		    	if ( ! myrel_type.isEmpty()  ) { 
		    		theSignaturePart = theSignaturePart + myrel_type ;
		    	}
    		
		    } else if (  myKind.equals("SR") ) { 
		    	if ( ! myrole.isEmpty()  ) { 
		    		theSignaturePart = theSignaturePart + myrole ;
		    	}
		    	
		    } else if ( myKind.equals("path")  ) {
		    		
		    		if ( ! myPathType.isEmpty()  ) { 
		    			theSignaturePart = theSignaturePart + myPathType ;
		    		}
		    }
		    
		    return theSignaturePart ;
	 }

	 /**
	  * Second half of the key: the bo type for relations, the semantics for SR. For paths it
	  * repeats the path type, so both halves are equal.
	  */
	 public String getOldSignatureP2() {
		    String theSignaturePart ="" ;
		    
		    if ( myKind.equals("relation") ) { 
		    	if (  ! mybo_type.isEmpty() ) { 
		    		theSignaturePart = theSignaturePart + mybo_type ;
		    	}
		    	
		    } else if (  myKind.equals("SR") ) { 
		    	if (  ! mysemantics.isEmpty() ) { 
		    		theSignaturePart = theSignaturePart + mysemantics ;
		    	}
		    	
		    } else if ( myKind.equals("path")  ) {
		    		
		    		if ( ! myPathType.isEmpty()  ) { 
		    			theSignaturePart = theSignaturePart + myPathType ;
		    		}
		    }
		    
		    
		    return theSignaturePart ;
	 }
	 
	 
	 public boolean isRelationship() {	 
			return (myKind.equals("relation") ) ;		    
	 }
	 
	 public boolean isSR() {	 
			return (myKind.equals("SR") ) ;		    
	 }

	 public boolean ispath() {	 
			return (myKind.equals("path") ) ;		    
	 }


	 /**
	  * True when the sub-definition list has any entries, the same test that makes
	  * doCheckQueryDefinition delegate to doCheckQuerySubDefinition.
	  */
	 public boolean isComplex() {
	
		 boolean isComplex = false  ; 
		 
		 if ( mySubDefinition != null ) { 
			 		 
			 isComplex = mySubDefinition.size() > 0  ;		
		 }
		 return isComplex ;
	 }
	

	 /**
	  * Checks the kind, then the direction, then an optional mode. An empty mode skips the mode
	  * check, and path queries accept any mode. Example: an SR query with direction "to" and mode
	  * "starts" fails, since "starts" is only allowed with "from".
	  */
	 public boolean doCheckQueryDefinition() {
		 
		 boolean isOK = true ;
		 
		 if ( mySubDefinition != null && mySubDefinition.size() > 0 ) {

		 return doCheckQuerySubDefinition( ) ;
		 }
		 
		 isOK = isRelationship() ||  isSR() || ispath()  ;
		 
		 if ( isOK == false ) { 
             ENORelNavSystemServices.forcePrintln("ERROR - CheckQueryDefinition - Relation " + myrel_type + "//" + myrole + "/"+mysemantics + " must be relationship or SR of path" );  
		 }
		 
		 // Once isOK is false it stays false, so a kind error also fails this step.
		 isOK = isOK && ( myDirection.equals("from") || myDirection.equals("to")) ;
		 
		 if ( isOK == false ) { 
             ENORelNavSystemServices.forcePrintln("ERROR - CheckQueryDefinition - Relation " + myrel_type + "//" + myrole + "/"+mysemantics + " must be from or to" );  
		 }
		 
		// First we check the common part
		 if ( isOK == true && ( !myMode.isEmpty()) )  { 
		 
		      if ( isRelationship() ) { 
		    	  isOK = 
		    			  myMode.equals( "stop_at_bo" ) ||
		    			  myMode.equals( "stop_at_rel" ) ||
		    			  myMode.equals( "return_rel" )    ; 
		    			  
		          
		      } else if ( isSR() ) {
		    	  

		    	  if ( myDirection.equals("from") ) { 
		    	     isOK = myMode.equals("starts") || myMode.equals("ends") || myMode.equals("contains") ;
		    	  } 
		    	  else {
		    	     isOK = myMode.equals("path") || myMode.equals("last") || myMode.equals("first") ;
		    	  }
		      }
		 
		      if ( isOK == false ) { 
		             ENORelNavSystemServices.forcePrintln("ERROR - CheckQueryDefinition - Relation " + myrole + "/"+mysemantics + " has inconsistent Mode" );  
				 }
		      
		      // Only prints a warning and leaves isOK unchanged, so any allowed from-side SR mode
		      // other than "ends" still passes.
		      if ( isSR() && myDirection.equals("from") ) {
		    	       if  ( !myMode.equals("ends")) { 
		    	    	   ENORelNavSystemServices.forcePrintln("WARNING - CheckQueryDefinition - Relation " + myrole + "/"+mysemantics + " has dangerous Mode " + " from_sr/contains" );  
		    	       } 		    	  		    	  
		      }
		      
		 }

    return isOK ;
	 }
	 
	 public String getMode() {	 
			return myMode ;	
	 }

	 
	 /**
	  * Checks every query in every order group, skipping null groups, null query lists and null
	  * queries. Because of the &&, later queries are not checked after one fails, so only the
	  * first failure prints its errors. A null or empty list returns true.
	  */
	 public boolean doCheckQuerySubDefinition() { 
		 
		 boolean isOK = true ;

		 if ( mySubDefinition != null ) { 

			 int theSize = mySubDefinition.size() ;
			 for ( int index = 0 ; index < theSize ; index ++ ) { 
				 ENOMAPQueryDefinitionOrder theOrderQueryDef = mySubDefinition.get(index) ;
				 
				 if ( theOrderQueryDef != null && theOrderQueryDef.myQueryList != null ) {
					 int theQSize = theOrderQueryDef.myQueryList.size() ;
					 
					 for ( int indexQ = 0 ; indexQ < theQSize ; indexQ ++ ) {
						 ENOMAPQueryDefinition aQuery = theOrderQueryDef.myQueryList.get(indexQ) ;  
						 if ( aQuery != null ) { 
							 
							 isOK = isOK && aQuery.doCheckQueryDefinition( ) ;
						 }
					 }
				 }
			 }
		 }
		 
		 return isOK ;
	 }
}
