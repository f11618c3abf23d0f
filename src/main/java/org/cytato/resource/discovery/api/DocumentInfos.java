package org.cytato.resource.discovery.api;

public class DocumentInfos{
	
	String outputURI; // for any recursive steps, outputuri is the file discovered
	String inputURI; // this is basically the reference to the file below
	String referenceURI; // this is for example the website http://www.pubmedcentral..../paper.pdf

	/**
	 * The constructor sets outputURI and inputURI to non-null values, but referenceURI stays null
	 * until setReferenceURI is called.
	 */
	public DocumentInfos(){
		outputURI = new String();
		inputURI = new String();
	}
	public String getInputURI() {
		return inputURI;
	}
	public void setInputURI(String inputURI) {
		this.inputURI = inputURI;
	}
	public String getReferenceURI() {
		return referenceURI;
	}
	public void setReferenceURI(String referenceURI) {
		this.referenceURI = referenceURI;
	}
	public String getOutputURI() {
		return outputURI;
	}
	public void setOutputURI(String outUri) {
		this.outputURI = outUri;
	}

	
}
