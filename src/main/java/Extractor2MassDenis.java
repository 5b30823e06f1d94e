import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TimeZone;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

/*
Objetivo: Accede a Vizier y extrae las fuentes de los catálogos 2MASS o DENIS dentro de un área definida por un centro (lon, lat)
y un tamaño en arcminutos (boxSize)
*/


class Extractor2MassDenis{

	static String strAux;
	static String catalogo		= null;
	static double lon			= 0;
	static double lat			= 0;
	static double boxSize 		= 0;

	static String tipoCoords	= "J2000";
	// Dirección del servicio votable de VizieR; la propiedad del sistema vizier.url la cambia.
	static String urlVizier		= System.getProperty("vizier.url", "http://vizier.u-strasbg.fr/viz-bin/votable");
	static FileOutputStream ficheroSalida;


	public static void main(String[] args) throws Exception{
		// Ajustamos el huso horario de la MVJ a UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		
		// Exactly six arguments are required; any other count exits with status -1.
		if (args.length != 6){
			System.out.println("ERROR : Invalid number of parameters");
			System.out.println("SYNTAX: Extractor2MassDenis "
								 +"<[2mass]|[denis]> <[eq]|[gal]> <lon (degrees)> <lat (degrees)> <box size (arcmin)> <output file> ");
			System.exit(-1);  
			}

			
		//Comprobación catálogo
		catalogo	=	args[0].trim();
		if (	!catalogo.equalsIgnoreCase("2mass") && 
				!catalogo.equalsIgnoreCase("denis")		){
			System.out.println("ERROR : \"Invalid catalog. Must be 2mass or denis.");
			System.exit(-1);  
			}
					
		//Comprobación sistema coordenadas
		if (	!args[1].trim().equalsIgnoreCase("eq") && !args[1].trim().equalsIgnoreCase("gal") ){
			System.out.println("ERROR : \"Invalid coordinates system. Must be \"eq\" or \"gal\".");
			System.exit(-1);  
			}
		
		
		//Compruebo que los parámetros de entrada sean números correctos
		try{
			// Only "gal" changes the frame; "eq" keeps J2000, and the value is sent as -c.eq.
			if (args[1].trim().equalsIgnoreCase("gal")) {
				tipoCoords = "Galactic";
				}
			// lon and lat are formatted by Double.toString and joined by a space, which URLEncoder
			// turns into '+': 10.5 and -3 give "10.5+-3.0".
			lon			=	Double.parseDouble(args[2].trim());
			lat			=	Double.parseDouble(args[3].trim());
			// The sign is dropped, so -5 and 5 both give a 5 arcmin box; 0 also passes.
			boxSize 	=	Math.abs(Double.parseDouble(args[4].trim()));
				
			// The limits are inclusive: lon 0 and 360, lat -90 and 90, and box size 600 are all
			// accepted.
			if ( lon < 0 || lon > 360 ){
				System.out.println("ERROR : \"Invalid lon value. Must be between 0 and 360 degrees ");
				System.exit(-1);  
				}
			if ( lat < -90 || lat > 90 ){
				System.out.println("ERROR : \"Invalid lat. value. Must be between -90 and 90 degrees ");
				System.exit(-1);  
				}
			if ( boxSize > 600){
				System.out.println("ERROR : \"Invalid box size value. Must be less than 600 arcmin ");
				System.exit(-1);  
				}
			}catch (NumberFormatException ex){
				System.out.println("ERROR : Bad Number format for \"Glon, Glat or Box Size\".");
				System.exit(-1);  
				}


		//Abrimos el fichero de salida
		try{
			// The file is opened, and truncated if it exists, before any network request, so a
			// failed query leaves it empty or holding only the bytes received so far.
			ficheroSalida = new FileOutputStream(args[5].trim());
			}catch(IOException ioe){
				System.out.println("ERROR : Impossible to open output file \"" + args[5].trim() + "\""); 
				System.exit(-1);  
				}
		
		
		//Selección del catálogo y extracción del votable a ficheroSalida
		
		String strURL = "";
		
		// Validation above leaves only "2mass" or "denis", so every other value reaching the else
		// branch means DENIS.
		if ( catalogo.equalsIgnoreCase("2mass") ){
			//Generamos la URL desde la que obtendremos el VOTABLE
			strURL	=	urlVizier + "?"+
						"-source="+URLEncoder.encode("II/246/out","UTF-8")+"&"+ //Id del catálogo
						"-out.form="+URLEncoder.encode("XML-VOTable(XSL)","UTF-8")+"&"+ //Format													
						"-c="+URLEncoder.encode(lon+" "+lat,"UTF-8")+"&"+
						"-out.add=_Glon,_Glat" +"&"+
						"-c.eq="+tipoCoords+"&"+
						"-oc.form=dec"+"&"+
						"-c.r="+boxSize+"&"+
						"-c.u=arcmin"+"&"+
						"-c.geom=b"+"&"+
						"-out="+URLEncoder.encode("RAJ2000","UTF-8")+"&"+			//I red ascention J2000
						"-out="+URLEncoder.encode("DEJ2000","UTF-8")+"&"+			//I Declination J2000
						"-out="+URLEncoder.encode("Jmag","UTF-8")+"&"+				//Valores observados
						"-out="+URLEncoder.encode("e_Jmag","UTF-8")+"&"+
						"-out="+URLEncoder.encode("Hmag","UTF-8")+"&"+
						"-out="+URLEncoder.encode("e_Hmag","UTF-8")+"&"+
						"-out="+URLEncoder.encode("Kmag","UTF-8")+"&"+
						"-out="+URLEncoder.encode("e_Kmag","UTF-8")+"&"+
						"-out="+URLEncoder.encode("Qflg","UTF-8")+"&"+				//Calidad de datos
						"-out="+URLEncoder.encode("Rflg","UTF-8")+"&"+
						"-out="+URLEncoder.encode("Qflg","UTF-8")+"&"+	//Bandera de calidad
						"-out="+URLEncoder.encode("Bflg","UTF-8")+"&"+
						"-out="+URLEncoder.encode("Cflg","UTF-8")+"&"+
						"-out="+URLEncoder.encode("Xflg","UTF-8")+"&"+
						"-out="+URLEncoder.encode("Aflg","UTF-8")+"&"+
						"-out=JD"+"&"+ 		//UT datos (julian days decimal)
						"-meta.ucd=0"+"&"+	//Sin metadatos
						"-out.max=99999999999999";
			}	
		else{
			//Consulta catálogo DENIS
			strURL	=	urlVizier + "?"+
						"-source="+URLEncoder.encode("B/denis/denis","UTF-8")+"&"+ 	//Id. Catalogo
						"-out.form="+URLEncoder.encode("XML-VOTable(XSL)","UTF-8")+"&"+ //Format	de salida						
						"-c="+URLEncoder.encode(lon+" "+lat,"UTF-8")+"&"+
						"-out.add=_Glon,_Glat" +"&"+
						"-c.eq="+tipoCoords+"&"+
						"-oc.form=dec"+"&"+
						"-c.r="+boxSize+"&"+
						"-c.u=arcmin"+"&"+
						"-c.geom=b"+"&"+
						"-out="+URLEncoder.encode("RAJ2000","UTF-8")+"&"+				//I red ascention J2000
						"-out="+URLEncoder.encode("DEJ2000","UTF-8")+"&"+				//I Declination J2000
						"-out="+URLEncoder.encode("Imag","UTF-8")+"&"+					//Valores observados
						"-out="+URLEncoder.encode("e_Imag","UTF-8")+"&"+
						"-out="+URLEncoder.encode("Jmag","UTF-8")+"&"+
						"-out="+URLEncoder.encode("e_Jmag","UTF-8")+"&"+
						"-out="+URLEncoder.encode("Kmag","UTF-8")+"&"+
						"-out="+URLEncoder.encode("e_Kmag","UTF-8")+"&"+
						"-out="+URLEncoder.encode("Iflg","UTF-8")+"&"+ 					
						"-out="+URLEncoder.encode("Jflg","UTF-8")+"&"+
						"-out="+URLEncoder.encode("Kflg","UTF-8")+"&"+
						"-out="+URLEncoder.encode("mult","UTF-8")+"&"+
						"-out=ObsJD"+"&"+
						"-meta.ucd=0"+"&"+
						"-out.max=99999999999999";
			}
		//Envio el "votable" al ficheroSalida
		votableToFile( new URL(strURL) , ficheroSalida );
		
		ficheroSalida.close();
			
		}


		/**
		 * Copies the whole response body to file in 1024-byte chunks without parsing it; the
		 * caller keeps ownership of file and closes it.
		 */
		public static void votableToFile(URL url,FileOutputStream file) throws HttpException,IOException{
			InputStream stream = null;
			HttpMethod method = new GetMethod(url.toString());
			new HttpClient().executeMethod(method);
			stream = method.getResponseBodyAsStream();
			byte buffer[] = new byte[1024];
			int length = 0;
			// read returns -1 only at the end of the stream, so the loop runs until the body is
			// exhausted.
			while((length = stream.read(buffer)) >= 0)
				file.write(buffer,0,length);
			method.releaseConnection();
			stream.close();
			}
	}
