/*
 * Pairs a template input file name with an output name and renders it. process reads the file from
 * the input directory line by line, replaces each tag's text with its value, and writes the result
 * under the output directory after applying the same replacement to the output name. Line endings
 * become the platform separator, and the last line also gets one.
 */
package com.talnoro.ghviewer.plugingen;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;

@SuppressWarnings("unchecked")
public class Template {
	
	private String m_inputFile;
	private String m_outputFile;
	
	public Template( String p_inputFile, String p_outputFile ) {
		m_inputFile = p_inputFile;
		m_outputFile = p_outputFile;
	}

	
	public String getOutputFile() {
		return m_outputFile;
	}

	public void setOutputFile( String p_outputFile ) {
		this.m_outputFile = p_outputFile;
	}

	public String getInputFile() {
		return m_inputFile;
	}

	public void setInputFile( String p_inputFile ) {
		this.m_inputFile = p_inputFile;
	}

	
	/**
	 * For example, an output name of %%PROJECT_NAME%%.txt with project value demo writes demo.txt;
	 * any subdirectory in the name must already exist, because FileWriter does not create
	 * directories.
	 */
	public void process( String p_inputDir, String p_outputDir, HashMap p_tagMappings ) throws Exception {
		String filepath = p_inputDir + File.separator + m_inputFile;
		
		System.out.println( "Processing template file: " + filepath ); //$NON-NLS-1$
		
		String fileContents = X_loadFileContents( filepath, p_tagMappings );
		String outputFile = X_replaceTags( m_outputFile, p_tagMappings );
		
		X_writeFileContents( p_outputDir + File.separator + outputFile, fileContents );
		
		System.out.println( "Completed: " + m_inputFile ); //$NON-NLS-1$
	}


	private void X_writeFileContents( String p_outputFile, String p_fileContents ) throws Exception {
		System.out.println( "   output to -> " + p_outputFile ); //$NON-NLS-1$
		

		Writer output = null;
		try {
			// FileWriter replaces any existing file and encodes with the platform default charset.
			output = new BufferedWriter( new FileWriter(p_outputFile));
			output.write( p_fileContents );
		} 
		finally {
			if( output != null ) { 
				output.close(); 
			}
		}
	}

	private String X_loadFileContents( String p_filepath, HashMap p_tagMappings ) throws Exception {
		StringBuilder output = new StringBuilder();
		
		// Bytes are decoded with the platform default charset.
		try( BufferedReader reader = new BufferedReader( new InputStreamReader( new DataInputStream( new FileInputStream( p_filepath ))))) {
			String line;
			
			while(( line = reader.readLine()) != null ) {
				line = X_replaceTags( line, p_tagMappings );
				
				output.append( line );
				// A separator follows every line, so a template without a trailing newline gains
				// one.
				output.append( System.getProperty( "line.separator" )); //$NON-NLS-1$
			}
		}
		
		return output.toString();
	}

	/**
	 * String.replace matches literally, not as a regular expression, and tags are applied in map
	 * iteration order, so a value that contains another tag's text is replaced or not depending on
	 * that order.
	 */
	private String X_replaceTags( String p_line, HashMap p_tagMappings ) {
		String newLine = p_line;
		Iterator itr = p_tagMappings.values().iterator();
		
		while( itr.hasNext()) {
			Tag tag = (Tag)itr.next();
			// A tag whose value is null makes replace throw a NullPointerException.
			newLine = newLine.replace( tag.getTag(), tag.getValue());
		}
		
		return newLine;
	}
}
