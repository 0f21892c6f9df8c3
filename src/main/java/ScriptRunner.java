/*
 * Interprets compiled bytecode scripts in a fixed table of slots, each with its own read position,
 * state, parent link and 30 local ints, next to one global variable array. loadData reads the
 * script offsets and code, and the name list maps names to script indices. scheduleScript claims a
 * free slot, and execute runs a slot until the script ends, starts a child and waits, or hands a
 * host command to the queue. tick offers queued commands to the host's accepts and makes the slot
 * of an accepted entry runnable again. run loops over runnable slots, either on its own thread or
 * inside tick when autoRun is set; start() must come first, since run() drops every table once it
 * sees running false.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ScriptRunner implements Runnable
{
    /**
     * Global script variables, indexed by byte ids taken from the code; their count is the first
     * byte of the data file.
     */
    int[] variables;
    /**
     * Start offset in code of each script, indexed by script number.
     */
    int[] codeOffsets;
    byte[] code;
    int slotCount = 255;
    final int zero = 0x0;
    final int one = 0x1;
    final int two = 0x2;
    /**
     * Slot states: 0 free, 1 runnable, 2 waiting on a child script or on a queued host command.
     */
    int[] slotState;
    int[] slotScript;
    int[] slotPos;
    /**
     * Slot to wake when this one ends; 300 means none.
     */
    int[] slotParent;
    /**
     * Thirty locals per slot, so local n of slot s sits at n + s * 30; local 5 of slot 2 is index
     * 65.
     */
    int[] slotLocals;
    /**
     * 0 for scripts driven by the run loop, whose host commands are queued; 1 for a script run at
     * once on the caller's thread, whose host commands are handled synchronously.
     */
    byte[] slotMode;
    final int argBufferSize = 64;
    /**
     * Bytes filled by the last readArgs; argCount says how many are valid.
     */
    byte[] argBuffer;
    int argCount;
    int queueSize = 255;
    /**
     * Queue entry states: 0 free, 1 waiting for the host to accept it.
     */
    int[] queueState;
    int[] queueCommand;
    int[] queueSlot;
    int[] queueArgCount;
    byte[][] queueArgs;
    Selector host;
    Thread thread;
    /**
     * When set, no thread is made and tick() drives run() on the caller's thread.
     */
    boolean autoRun = true;
    boolean running = false;
    String[] scriptNames;
    String[] labels;
    public boolean idle = true;
    /**
     * Static, so shared by every runner: cleared when a loop is started and set again when run()
     * ends.
     */
    public static boolean canStartThread = true;
    /**
     * Set by runScriptNow and cleared when a mode-1 script reaches its end opcode.
     */
    public static boolean immediate = false;
    int currentEntry;
	
    public ScriptRunner(Selector host, boolean autoRun, int slotCount, int queueCount)
    {
        this.slotCount = slotCount;
        this.queueSize = queueCount;
        this.slotState = new int[this.slotCount];
        this.slotScript = new int[this.slotCount];
        this.slotPos = new int[this.slotCount];
        this.slotParent = new int[this.slotCount];
        this.slotMode = new byte[this.slotCount];
        this.slotLocals = new int[this.slotCount * 30];
        this.argBuffer = new byte[argBufferSize];
        this.queueState = new int[this.queueSize];
        this.queueCommand = new int[this.queueSize];
        this.queueSlot = new int[this.queueSize];
        this.queueArgCount = new int[this.queueSize];
        this.queueArgs = new byte[this.queueSize][argBufferSize];
        this.host = host;
        this.autoRun = autoRun;
    }

    public void startThread()
    {
        if (canStartThread)
        {
            canStartThread = false;
            if (!autoRun)
            {
                thread = new Thread(this);
                thread.start();
            }

        }
    }

    public void stop()
    {        
        running = false;
    }

    public void start()
    {      
        running = true;
    } 

    public void loadScriptNames(String name) throws IOException
    {
        scriptNames = ResourceReader.readLines(name);
    }	

    
    public void loadLabels(String name) throws IOException
    {
        labels = ResourceReader.readLines(name);
    }

    public String getLabel(int index)
    {    
        return labels[index];
    }
	
    public void loadData(String filename) throws IOException
    {
        InputStream in = getClass().getResourceAsStream(filename);
        DataInputStream dataIn = new DataInputStream(in);       
        
        //读变量个数
        variables = new int[dataIn.readByte()];
        
        //读文件中可执行数据的个数
        int nums = dataIn.readInt();
        
        codeOffsets = new int[nums];
        
        for (int i = 0; i < nums; i++)
        {
            codeOffsets[i] = dataIn.readInt();
        }             
        
        // Header bytes consumed before the code length, used only in the log: one count byte, the
        // script count, and four per offset; three scripts give 1 + 4 + 12 = 17.
        int dataPos = 1 + 4 + 4 * nums;
        
        nums = dataIn.readInt();
        
        System.out.println("available:" + dataPos + " " + nums + " " + dataIn.available());
      
        code = new byte[nums];
        // readFully throws if the resource holds fewer code bytes than the stated length.
        dataIn.readFully(code, 0, nums);
  
        in.close();
        in = null;
        dataIn = null;
    }


    public void scheduleScript(int scriptIndex, byte mode)
    {
        // Takes the first free slot; when every slot is busy the call does nothing.
        for (int i = 0; i < this.slotCount; i++)
        {
            if (this.slotState[i] == 0)
            {
                this.slotScript[i] = scriptIndex;
                this.slotPos[i] = this.codeOffsets[scriptIndex];
                this.slotState[i] = 1;
                // No parent, so nothing is woken when this script ends.
                this.slotParent[i] = 300;

                this.slotMode[i] = 0;

                System.out.println(i + " " + scriptIndex + " " + this.slotMode[i]);

                // Mode 1 runs the script to completion, or to its first wait, on the caller's
                // thread, then frees the slot, unless the script is parked on a child: the runner resumes it.
                if (mode == 1)
                {                   
                    this.slotMode[i] = mode;
                    execute(i);

                    System.out.println("run now " + i);
                    
                    if (this.slotState[i] != 2)
                    {
                        this.slotState[i] = 0;
                    }
                }
                // A queued script, or an immediate one left waiting on a child, needs the run
                // loop; the lock pairs with the end check in run().
                if (mode == 0 || this.slotState[i] == 2)
                {
                    synchronized (ScriptRunner.class)
                    {
                        idle = false;

                        if (canStartThread)
                        {
                            startThread();
                        }
                    }
                }
				
                break;
            } 
        }
    }

    /**
     * Linear search of the loaded names, returning -1 when none matches; the by-name callers then
     * run nothing.
     */
    public int indexOfScript(String name)
    {
        for (int i = 0; i < scriptNames.length; i++)
        {
            if (name.equals(scriptNames[i]))
            {
                return i;
            }
        }

        return -1;
    }

    public void addScript(int scriptIndex)
    {
        System.out.println("addScript: " + scriptIndex);
        
        scheduleScript(scriptIndex, (byte) 0);
    }	
	
    public void runScriptByName(String name)
    {
        int scriptIndex = indexOfScript(name);
		
        if (scriptIndex != -1)
        {
            runScriptNow(scriptIndex);
        }
    }

    public void runScriptNow(int scriptIndex)
    {
        immediate = true;
        System.out.println("addScriptImmediately: " + scriptIndex);
        
        scheduleScript(scriptIndex, (byte) 1);
    }

    public void addScriptByName(String name)
    {
        int scriptIndex = indexOfScript(name);
		
        if (scriptIndex != -1)
        {
            addScript(scriptIndex);
        }
    }

    /**
     * Reads argument number argIndex as a big-endian int from bytes argIndex*4 to argIndex*4+3.
     * An out-of-range argIndex is logged and yields 0.
     */
    public int readArgInt(int argIndex)
    {
        int value = 0;

        try
        {
            argIndex *= 4;
			
            // Big-endian: bytes 0, 0, 1, 2 give 258. The 64-byte buffer holds argument indices 0
            // to 15.
            value = ((argBuffer[argIndex] & 0xFF) << 24) | ((argBuffer[argIndex + 1] & 0xFF) << 16) | ((argBuffer[argIndex + 2] & 0xFF) << 8 | argBuffer[argIndex + 3] & 0xFF);
        }
        catch (Exception ex)
        {
            System.out.println("aid:" + argIndex);
            ex.printStackTrace();
        }

        return value;
    }	
	
    /**
     * currentEntry is a queue index, set by tick() or queueAndRun() just before the host is asked
     * to handle that entry.
     */
    public int readQueuedArg(int argIndex)
    {
        int offset = argIndex * 4;
        // Unlike readArgInt there is no catch, so an index past 15 throws out to the host.
        return ((queueArgs[currentEntry][offset] & 0xFF) << 24) | ((queueArgs[currentEntry][offset + 1] & 0xFF)<< 16) | ((queueArgs[currentEntry][offset + 2] & 0xFF) << 8 | queueArgs[currentEntry][offset + 3] & 0xFF);
    }	
      
    /**
     * Runs slot i from its current position without yielding. It returns only when the script
     * reaches opcode -1, parks on a child via 0x0A, or, in mode 0, parks on a queued host command.
     * Jump operands are absolute offsets into code.
     */
    public void execute(int i)
    {
        while (true)
        {            
            byte op = readByte(i);

            // Opcode -1 ends the script.
            if (op == -1)
            {
                // wake the slot that was waiting for this one
                if (slotParent[i] != 300)
                {
                    slotState[slotParent[i]] = 1;
                }

                // Clears the flag set by runScriptNow.
                if (slotMode[i] == 1)
                {
                    immediate = false;
                }

                freeSlot(i);
                break;
            }
            
            switch (op)
            {
            	case 4:
            		// The type byte read by readArgs serves as the host command number; its
            		// argument bytes stay in argBuffer for the queue copy.
            		int command = readArgs(i);
            		System.out.println("扩展命令 "+i+" "+command+" "+slotMode[i]);
            		if (slotMode[i] == 0)
                    {
                        // The slot waits in state 2 until tick sees the host accept the entry.
                        queueWaiting(i, command);
                        return;
                    }
                    else if (slotMode[i] == 1)
                    {
                         // The host handles the command now, and the script goes on in this same
                         // loop.
                         queueAndRun(i, command);
                    }
                    break;
            }

            // Opcode 5 prefixes a sub-opcode; any other opcode byte is consumed with no effect.
            if (op == 5)
            {
                byte subOp = readByte(i);

                switch (subOp)
                {
                    case 19:
                        // Sub-opcodes 19, 0x06, 0x08 and 0x09 all jump to the four-byte target
                        // that follows.
                        slotPos[i] = readInt(i);
                        break;

                    case 0x0B:
                        byte type = readByte(i);
                        byte varId = readByte(i);

                        // Type 1 writes a global, type 2 a local of this slot; the value operand
                        // follows the id.
                        if (type == 1)
                        {
                            variables[varId] = readValue(i);
                        }
                        else if (type == 2)
                        {
                            slotLocals[varId + i * 30] = readValue(i);
                        }

                        break;

                    case 0x05:

                        // 0x05 and 0x07 branch the same way: a true condition skips the four-byte
                        // target and falls through, a false one jumps to it.
                        if (compare(i))
                        {
                            readInt(i);
                        }
                        else
                        {
                            slotPos[i] = readInt(i);
                            continue;
                        }

                        break;
                    
                    case 0x06:
                        slotPos[i] = readInt(i);
                        break;
                    
                    case 0x07:
                        if (compare(i))
                        {
                            readInt(i);
                        }
                        else
                        {
                            slotPos[i] = readInt(i);
                        }

                        break;

                    case 0x08://jmp
                        slotPos[i] = readInt(i);
                        break;

                    case 0x09:
                        slotPos[i] = readInt(i);
                        break;

                    case 0x0A:
                        // start a child script and wait until it finishes
                        byte childScript = readByte(i);
                        slotState[i] = 2;
						
                        startScript(childScript, i);												

                        // Leaves the loop so the runner can execute the child; the child's end
                        // opcode sets this slot back to 1.
                        return;
                        
                    case 18:
                       byte resultType = readByte(i);
                       byte resultId = readByte(i);
                       // Read only to move past it; readArgs then consumes the argument bytes.
                       byte argNum = readByte(i);                                              
                       int valueCode = readArgs(i);
                       if (resultType == 1)
                       {
                           // The host turns the command code and argBuffer into a value, stored
                           // like an assignment.
                           variables[resultId] = host.getValue(valueCode);  
                       }
                       else if (resultType == 2)
                       {
                           slotLocals[resultId + i * 30] = host.getValue(valueCode);									
                       }
                       break;   
                }
            }
        }
    }

    /**
     * Repeats passes over all slots until a pass finds nothing runnable or stop() clears running.
     * Slots in state 2 do not count, so the loop also ends while scripts wait on the host, and
     * resumeQueued starts it again.
     */
    public void run()
    {
        canStartThread = false;		

        while (running)
        {
            idle = true;

            for (int i = 0; i < slotCount; i++)
            {
                if ((slotState[i] != 0) && (slotState[i] != 2))
                {
                    idle = false;
                    
                    if (slotState[i] == 1)
                    {
                        execute(i);
                    }
                }
            }

            // Deciding to end and letting the next schedule start a thread is one step, so a script
            // scheduled meanwhile is not left unrun.
            synchronized (ScriptRunner.class)
            {
                if (idle)
                {
                    canStartThread = true;
                    break;
                }
            }
        }

        // Only after stop() are the tables dropped, after which this runner has no tables left to
        // schedule into.
        if (!running)
        {	
            variables = null;
            codeOffsets = null;
            code = null;
            slotState = null;
            slotScript = null;
            slotPos = null;
            slotParent = null;
            slotLocals = null;
            argBuffer = null;
            queueState = null;
            queueCommand = null;
            queueSlot = null;
            queueArgCount = null;
            
            for (int j = 0; j < queueSize; j++)
            {
                queueArgs[j] = null;
            }

            queueArgs = null;	
            System.gc();
        }
        
        // Lets the next schedule start a new loop.
        canStartThread = true;
    }

    private int packInt(byte b1, byte b2, byte b3, byte b4)
    {        
        // Big-endian: bytes 0, 0, 1, 0 give 256.
        return ((b1 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 8) | (b4 & 0xFF);
    }	
	
    /**
     * Like scheduleScript, but it records the parent and never wakes the runner, since it is
     * called from inside a running loop. A free slot above the parent runs in the same pass, one
     * below it in the next pass.
     */
    private void startScript(int scriptIndex, int parentSlot)
    {
        for (int i = 0; i < slotCount; i++)
        {
            if (slotState[i] == 0)
            {
                slotScript[i] = scriptIndex;
				
                slotPos[i] = codeOffsets[scriptIndex];				

                slotState[i] = 1;
                
                slotParent[i] = parentSlot;

                slotMode[i] = 0;
                
                break;
            }
        }	
    }

    private void freeSlot(int i)
    {
        // Only the state is reset; the other slot fields are overwritten when the slot is claimed
        // again.
        slotState[i] = 0;
    }

    private int readValue(int i)
    {
        // Tag 1 reads a global, tag 2 a local of slot i, tag 6 a literal int; any other tag yields
        // 0 after consuming only the tag byte.
        byte tag = readByte(i);
        byte id;
        int value = 0;
		
        if (tag == 1)
        {
            id = readByte(i);
            value = variables[id];
        }
        else if (tag == 2)
        {
            id = readByte(i);
            value = slotLocals[id + i * 30];
        }
        else if (tag == 6)
        {	
            value = readInt(i);
        }
		
        return value;
    }

    private boolean compare(int i)
    {
    	// Both operands are read before testing, so the position moves past them whatever the
    	// result. Codes 12 to 17 are >, <, >=, <=, == and !=, and any other code gives false. For
    	// example, bytes 16, 6, 0, 0, 0, 5, 1, 3 test whether 5 equals global 3.
    	byte condition = readByte(i);

    	int op1 = readValue(i);
    	int op2 = readValue(i);

    	boolean result = false;
		
        switch (condition)
        {
            case 12:
                result = (op1 > op2);
                break;
			
            case 13:
                result = (op1 < op2);
                break;
            
            case 14:
                result = (op1 >= op2);
                break;
            
            case 15:
                result = (op1 <= op2);
                break;
            
            case 16:
                result = (op1 == op2);
                break;
            
            case 17:
                
                 result = (op1 != op2);
                    break;
        }

    	return result;
    }

    /**
     * argCount is a field, so queueWaiting and queueAndRun must run right after the readArgs that
     * filled it. A count above 64 overruns argBuffer and throws.
     */
    private int readArgs(int i)
    {
        byte type = readByte(i);
        argCount = readInt(i);
        
        for (int j = 0; j < argCount; j++)
        {
            argBuffer[j] = readByte(i);
        }
		
        return type;	
    }

    private int readInt(int i)
    {
        int value = packInt(code[slotPos[i]], code[slotPos[i] + 1], code[slotPos[i] + 2], code[slotPos[i] + 3]);
        slotPos[i] += 4;
        return value;
    }	
	
    private byte readByte(int i)
    {     
    	byte b = code[slotPos[i]];
        slotPos[i]++;
        return b;
    }

    /**
     * Copies the command and arguments into the first free entry and parks the slot; the copy
     * keeps the arguments after another slot reuses argBuffer.
     */
    private void queueWaiting(int slot, int command)
    {
        String argText = "";

        for (int i = 0; i < queueSize; i++)
        {
            if (queueState[i] == 0)
            {
                slotState[slot] = 2;
                queueSlot[i] = slot;
                queueCommand[i] = command;
                queueArgCount[i] = argCount;
							
                for (int j = 0; j < argCount; j++)
                {
                    queueArgs[i][j] = argBuffer[j];
                    argText += argBuffer[j];
                }
							
                queueState[i] = 1;							
                break;
            }
        }
    }

    void resumeQueued(int i)
    {
        int slot = queueSlot[i];			
        // The entry is freed before the slot runs again, so the script's next host command can
        // reuse it.
        queueState[i] = 0;			
        slotState[slot] = 1;
		
        synchronized (ScriptRunner.class)
        {
            idle = false;
		
            if (canStartThread)
            {
                startThread();
            }
        }
    }

    /**
     * With autoRun set, pending work runs to its end here before the queue is polled.
     */
    public void tick()
    {
        if (autoRun && (!idle))
        {
            run();
        }

        // After stop(), run() releases the tables, so the queue is no longer polled.
        for (int i = 0; running && i < queueSize; i++)
        {
            if (queueState[i] != 0)
            {
                if (queueState[i] != 2)
                {
                    if (queueState[i] == 1)
                    {
                        // Set before accepts so the host's readQueuedArg calls read this entry.
                        currentEntry = i;						
                        int command = queueCommand[i];

                        // The command comes from a signed byte; adding 256 maps -1 to 255, giving
                        // the same 0 to 255 range as queueAndRun's & 0xFF.
                        if (command < 0)
                        {
                            command += 256;
                        }

                       
                       
                        // A false answer leaves the entry in state 1, so it is offered again on
                        // the next tick.
                        if (host.accepts(command))
                        {
                            resumeQueued(i);
                        }
                    }
                }
            }
        }
    }

    private void queueAndRun(int i, int command)
    {	
        String argText = "";
        for (int j = 0; j < queueSize; j++)
        {
            if (queueState[j] == 0)
            {
                System.out.println();
                slotState[i] = 2;
                queueSlot[j] = i;
                queueCommand[j] = command;
                queueArgCount[j] = argCount;

                for (int k = 0; k < argCount; k++)
                {
                    queueArgs[j][k] = argBuffer[k];
                    argText += argBuffer[k];
                }

                queueState[j] = 1;

                currentEntry = j;
				
                // The answer is ignored: the command counts as handled once accepts returns. The
                // entry is freed right after, so it exists only for the host's readQueuedArg
                // calls.
                host.accepts(command & 0xFF);

                queueState[j] = 0;
                slotState[i] = 1;
                break;
            }
        }
    }
}
