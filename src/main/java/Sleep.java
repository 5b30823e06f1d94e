/**
 * Comando que para la ejecución durante los segundos que se le indiquen como argumento.
 * 
 * 
 */
public class Sleep {

		/**
		 * A missing or non-integer argument ends with an uncaught exception; the value is not
		 * trimmed.
		 */
		public static void main(String[] args) throws NumberFormatException, InterruptedException {

		// COMANDO :  Sleep <segundos>
		
		Thread.sleep( Integer.parseInt(args[0]) * 1000);
		} 

}
