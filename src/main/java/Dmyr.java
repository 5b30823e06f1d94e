import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

/**
 * Ejecuta un ejecutable repetidamente cada periodo de tiempo especificado y recoge sus salidas
 * estándar y de errores en un fichero de salida.
 * <br><br>
 * El programa se llama de esta forma:<br><br>
 * Dmyr <segundos> <fichero de salida> <ejecutable (path completo)> 
 * 
 * 
 */
public class Dmyr extends Thread{
	
	static int periodo  = 300; // Segundos
	static File fichSalida; // Fichero de salida
	static File ejecutable; // Fichero ejecutable
	static BufferedWriter writer;
	
	/**
	 * Every check ends the JVM with status -1 on failure, so the worker thread only starts once
	 * the period, output file and executable are all valid.
	 */
	public static void main(String[] args) {

		// COMANDO :  Dmyr <periodo en segundos> <salida> <ejecutable>
		//COMPROBACION DE PARÁMETROS EXTERNOS
		if (args.length != 3){
			System.out.println("ERROR : Invalid number of parameters");
			System.out.println("SINTAXIS: Dmyr <periodo en segundos> <fichero de salida> <ejecutable (path completo)>");
			System.exit(-1);
		}		
		
		// COMPROBAMOS QUE PUEDE LEERSE EL TIEMPO DE ESPERA
		try{
			periodo = Integer.parseInt(args[0].trim());
			}
		catch(Exception ex){
			System.out.println("ERROR : Formato de periodo inv\ufffdlido (debe ser un numero entero).");			
			System.exit(-1);
			}
		
		// CREACION DEL FICHERO DE SALIDA
		try{
			fichSalida = new File(args[1].trim());			
			try{
				// Opens in append mode and creates the file if it is absent, so earlier runs are
				// kept and the canWrite check below sees an existing file.
				writer = new BufferedWriter(new FileWriter(fichSalida,true));
				}catch(IOException ex2){
					ex2.printStackTrace();
					System.exit(-1);
					}
			if (!fichSalida.canWrite()) {
				System.out.println("ERROR : Imposible escribir en el fichero de salida: " + fichSalida.toString() );			
				System.exit(-1);
				}
			}catch(Exception e){
				System.out.println("ERROR : Error de sintaxis en el nombre del fichero.");
				e.printStackTrace();
				System.exit(-1);			
				}		
		
		// COMPROBAMOS QUE PUEDE LEERSE EL EJECUTABLE
		try{
			// Only readability is checked here; whether the file can actually be run shows up
			// later as an exception inside the loop.
			ejecutable = new File(args[2].trim());
			if (!ejecutable.canRead()) {
				System.out.println("ERROR : Imposible leer el ejecutable.");
				System.exit(-1);
				}
			}catch(Exception e){
				System.out.println("ERROR : Error de sintaxis en el nombre del ejecutable.");
				e.printStackTrace();
				System.exit(-1);			
				}
		
		(new Dmyr()).start();		
		// main returns here, but the worker is a non-daemon thread, so the JVM keeps running until
		// it is stopped from outside or the worker ends on an error.
		System.out.println("Salgo...");
		}
	
	
	@Override
	public void run() {
		while (true) {
			try {
				Calendar cal = Calendar.getInstance(); 							
								
				// Imprime la fecha en el fichero de salida				
				writer.newLine();
				// The text starts and ends with "\n" and is wrapped in newLine calls, so each
				// run's header sits between blank lines.
				imprimeString( writer , "\n######### " + cal.getTime().toString() + " #########\n" );
				writer.newLine();
				
				// El ejecutable devuelve las salidas estándar y de errores como resultado, de forma que las acumulo en cadenas.
				// La cadena de índice 0 contendrá las salidas estándard del ejecutable y la de índice 1 las de error.
				String[] salida ={"",""};
							
				// Hago la llamada al ejecutable
				salida = llamadaSistema( ejecutable );
				
				//Incluyo la salida de error en el fichero de salida
				if ( salida[1].length() > 0){
					// Standard error is written before standard output and is prefixed with
					// "ERROR: ".
					imprimeString( writer , "ERROR: " + salida[1] );					
					writer.newLine();
					}
					
				//Incluyo la salida estándard en el fichero de salida
				if ( salida[0].length() > 0){
					imprimeString( writer , salida[0] + "\n" );
					writer.newLine();
					}
				
				// Flushed on every cycle so the file is current during the long sleep.
				writer.flush();
				
				// The wait starts after the program finishes and its output is written, so the
				// real interval is the run time plus periodo.
				Thread.sleep(periodo * 1000L);
				
			}catch(Exception ex){
				ex.printStackTrace();
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Con el fichero cerrado el bucle no puede seguir: el hilo acaba.
				return;
			}
		}//Fin del while
	}
	
	
	
	
	/**
	 * Every text goes to the console as well as to the file; the file gets no line break unless
	 * valor or the caller adds one.
	 */
	static void imprimeString(BufferedWriter fichero,String valor) throws IOException{
		System.out.println(valor);
		fichero.write(valor);
	}
	
	
	
	
	/**
	 * Ejecuta un fichero ejecutable en el sistema operativo.
	 *
	 * @param ejecutable Fichero ejecutable.
	 * @return Array donde el objeto de índice 0 contiene la salida estándard tras ejecutar el fichero
	 * indicado como argumento y el objeto de índice 1 contiene la salida de errores.
	 * @throws IOException Error de entrada/salida
	 * @throws InterruptedException Se produce una interrupción por parte del hilo que invoca el método
	 */
	public static String[] llamadaSistema( File ejecutable ) 
	throws IOException, InterruptedException{
	
		String[] salida = {"",""};
	  
		Runtime 		runtime;						//Runtime de la M.V.J. que lanza el proceso.
		Process 		procesoSO;						//Proceso en el S.O.
		InputStream 	errSO;
		InputStream 	outSO;
		int 			codigoSalida = -1;
		BufferedReader 	salidaStandard;
		BufferedReader 	salidaErrores;
				
			//Hago la llamada al Sistema Operativo
			runtime = Runtime.getRuntime();
			// A one-element array runs the path as a single program name without splitting it on
			// spaces, and the null environment makes the child inherit this process's variables.
			String[] cmd = {ejecutable.toString()};
			procesoSO = runtime.exec(cmd,null); 
			// El ejecutable no recibe nada por su entrada estándar: se cierra y lee el fin de fichero
			procesoSO.getOutputStream().close();
			errSO = procesoSO.getErrorStream();
			outSO = procesoSO.getInputStream();			
			
			// La salida de errores se recoge en otro hilo mientras se lee la estándar, para que el
			// proceso no se bloquee con el buffer de errores lleno
			ByteArrayOutputStream bufferErrores = new ByteArrayOutputStream();
			Thread lectorErrores = new Thread(() -> {
				try (InputStream errores = errSO) {
					byte[] bloque = new byte[4096];
					for (int leidos; (leidos = errores.read(bloque)) != -1; )
						bufferErrores.write(bloque, 0, leidos);
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
			lectorErrores.start();
			
			//LECTURA DE LA SALIDA ESTÁNDAR
			salidaStandard = new BufferedReader(new InputStreamReader(outSO));
			
			//Lectura línea a línea de la salida estándard y la concatenamos en una cadena
			String 		lineaStandard 		= new String();			
			String 		resultadoStandard 	= new String("");			
			boolean 	primera 			= true;
			
			// readLine drops line terminators, and lines are rejoined with "\n" and no trailing
			// break, so output "a\r\nb\n" becomes "a\nb". Empty output gives "".
			while ( (lineaStandard = salidaStandard.readLine() ) != null)    {
				if ( !primera ) 
					resultadoStandard = resultadoStandard + "\n";
				
				resultadoStandard = resultadoStandard + lineaStandard;				
				primera = false;
				}
			salidaStandard.close();
						
			//Lo mismo con los errores, una vez recogidos por completo
			lectorErrores.join();
			salidaErrores  = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bufferErrores.toByteArray())));
			String 		lineaErrores 		= new String();			
			String 		resultadoErrores 	= new String("");			
					primera 			= true;
			
			while ( (lineaErrores = salidaErrores.readLine() ) != null)    {
				if ( !primera ) 
					resultadoErrores = resultadoErrores + "\n";
				
				resultadoErrores = resultadoErrores + lineaErrores;				
				primera = false;
				}
			
			// Se espera al proceso tras leer sus salidas, para que no se bloquee con el buffer lleno
			codigoSalida = procesoSO.waitFor();
			
			//Ya sólo queda devolver el array
			salida[0] = resultadoStandard;
			salida[1] = resultadoErrores;			
		
			return salida;
			
		}//Fin de llamadaSistema()
	
	
}//CLASS
