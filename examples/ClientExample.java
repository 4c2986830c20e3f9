/*
 * Runs one request from the command line: arguments after host, port and service are name=value
 * strings or name=@path files. It then prints the reply's condition and message, saves each file
 * reply into the working directory and prints each other reply as rows of bracketed cells.
 */
import com.daltero.client.Client;

/**
 * Sends name=value strings and name=@path files to a service and prints what came back.
 *
 * java -cp target/classes examples/ClientExample.java host port service name=value... name=@path
 */
public class ClientExample {
	public static void main(String[] args) throws Exception {
		Client client = new Client(args[0], Integer.parseInt(args[1]));
		client.getConnection(args[2]);
		for (int i = 3; i < args.length; i++) {
			// The limit of 2 keeps any later '=' in the value, so a=b=c sends "b=c" under the name
			// a.
			String[] pair = args[i].split("=", 2);
			if (pair[1].startsWith("@"))
				client.setInput(pair[0], pair[1].substring(1), true);
			else
				client.setInput(pair[0], pair[1]);
		}
		client.Request();
		System.out.println("condition: " + client.getCondition());
		System.out.println("message: " + client.getMessage());

		for (int i = 3; i < args.length; i++) {
			String name = args[i].split("=", 2)[0];
			if (client.getFile(name) != null) {
				System.out.println(name + ": file " + client.getFileName(name) + ", " + client.getFile(name).length + " bytes");
				client.savefile(name, ".");
				continue;
			}
			for (int row = 0; row < client.getMaxRow(name); row++) {
				StringBuilder line = new StringBuilder(name + "[" + row + "]:");
				for (int col = 0; col < client.getMaxCol(name); col++) line.append(" [").append(client.getString(name, row, col)).append("]");
				System.out.println(line);
			}
		}
	}
}
