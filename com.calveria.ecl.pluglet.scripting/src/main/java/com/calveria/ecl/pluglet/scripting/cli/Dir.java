/*
 * Lists workspace resources and EMF objects named by the arguments, printing one path per line on
 * stdout. main reads the arguments in order, turning recursion on at "-r" and passing every other
 * name to dir. dir walks the workspace tree segment by segment. Once a segment names a file, the
 * rest of the name is an EMF URI fragment inside that file's resource, found through the file's
 * transactional editing domain. dirResource and dirEmf print each item and, when recursing,
 * descend into container members, file resources and EMF contents.
 */
package com.calveria.ecl.pluglet.scripting.cli;

import com.calveria.ecl.pluglet.scripting.CLIApplication;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.artop.ecl.emf.util.WorkspaceEditingDomainUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

/**
 * Dumps the content of a resource on stdout.
 *
 */
public class Dir
	extends CLIApplication.AbstractBatchScript
{
	@Override
	public void main(String[] args) throws Exception
	{
		boolean recurse = false;
		
		// The flag only affects names after it: for "a -r b", a is listed flat and b recursively.
		for (String name : args)
		{
			if ("-r".equals(name))
				recurse = true;
			else
				dir(name, recurse);
		}
	}

	/*
	 * Actual "dir" work.
	 */
	protected void dir(String name, boolean recurse)
	{
		// Typed as Object because the walk may end on any kind of resource, not just a container.
		Object root = ResourcesPlugin.getWorkspace().getRoot();
			
			// Walk down the workspace tree along the path segments
		int start = 0;
		int next;
		
		while ((root instanceof IContainer) && (start >= 0))
		{
			IContainer cont = (IContainer) root;
			// Searching from start + 1 skips the slash that opens the current segment, so each
			// segment keeps its leading slash: for "/prj/m.xml/x" the segments are "/prj" and
			// "/m.xml", and then the file stops the loop with "/x" left over.
			next = name.indexOf('/', start + 1);
	
			String current = next < 0
				? name.substring(start)
				: name.substring(start, next);
	
			IResource member = cont.findMember(current);
			
			// A segment that resolves to the container itself ends the walk with start still zero
			// or more, which leads to the member listing below.
			if (member == cont)
				break;
			if (member == null)
				throw new NoSuchElementException(current
					+ " not found in " + cont.getFullPath().toString());
			
			root = member;
			// After the last segment next is -1, which ends the loop and marks the whole name as
			// consumed.
			start = next;
		}

		// Reached when every segment was a workspace resource, so that resource itself is printed,
		// and descended into with -r.
		if (start < 0)
		{
				// Simple file display
			dirResource((IResource) root, recurse);
			return;
		}
		
		if (root instanceof IContainer)
		{
				// Directory content listing
			try
			{
				for (IResource r : ((IContainer) root).members())
					dirResource(r, recurse);
			}
			catch (CoreException ex) { ex.printStackTrace(System.err); }
			return;
		}
		if (root instanceof IFile)
		{
			// The walk stopped on a file, so the unconsumed tail, leading slash included, is the
			// EMF fragment: "/prj/m.xml/" gives "/" and dumps all root objects.
			String uri = name.substring(start);
			
				// EMF navigation inside the file
			TransactionalEditingDomain ed = WorkspaceEditingDomainUtil.getEditingDomain(root);
			
			if (ed == null)
				throw new NoSuchElementException(name + " has no editing domain");

			// false means no loading: only a resource already in the editing domain's resource set
			// is found.
			Resource resource = ed.getResourceSet().getResource(
				URI.createPlatformResourceURI(((IResource) root).getFullPath().toString(), true), false);

			if (resource == null)
				throw new NoSuchElementException(
					"No emf resource for: " + ((IResource) root).getFullPath().toString());
		
			if ("/".equals(uri))
			{
				// EMF resource content dump
				for (EObject o : resource.getContents())
					dirEmf(o, recurse);
				
				return;
			}

			// Lists the children of the addressed object, not the object itself.
			EObject eObject = resource.getEObject(uri);
			if (eObject != null)
			{
				// EMF content dump
				for (EObject o : eObject.eContents())
					dirEmf(o, recurse);

				return;
			}
		}
		
		// No idea how to handle this:
		throw new NoSuchElementException(name);
	}

	/*
	 * IResource output
	 */
	protected void print(IResource res)
	{
			// Full path
		String path = res.getFullPath().toString();
		
		System.out.print(path);
		
			// Append / for containers.
		if ((res instanceof IContainer) && (!path.endsWith("/")))
			System.out.print('/');
		
		System.out.println();		
	}

	/*
	 * EObject output
	 */
	protected void print(EObject eObj)
	{
			// Resource path and Uri fragment
		Resource r = eObj.eResource();
		IFile file = WorkspaceSynchronizer.getFile(r);

		System.out.print(file.getFullPath().toString());
		// The fragment follows the file path directly, so each line has the same form as a name
		// this script accepts.
		System.out.println(r.getURIFragment(eObj));
	}
	
	protected void dirResource(IResource res, boolean recurse)
	{
		// Inaccessible resources, such as closed projects, are skipped together with everything
		// inside them.
		if (!res.isAccessible())
			return;
		print(res);

		if (!recurse) return;
		
		if (res instanceof IContainer)
		{
			try
			{
				for (IResource r : ((IContainer) res).members())
					dirResource(r, recurse);
			}
			catch (CoreException ex) { ex.printStackTrace(System.err); }
		}
		// With recursion a file also shows its EMF objects, but only when it has an editing domain
		// and its resource is already loaded; otherwise only its path is printed.
		if (res instanceof IFile)
		{
			TransactionalEditingDomain ed = WorkspaceEditingDomainUtil.getEditingDomain(res);
			
			if (ed == null)
				return;
			
			URI fileURI = URI.createPlatformResourceURI(res.getFullPath().toString(), true);
			Resource resource = ed.getResourceSet().getResource(fileURI, false);
			
			if (resource == null)
				return;
			
			for (EObject o : resource.getContents())
				dirEmf(o, recurse);
		}
	}
	
	protected void dirEmf(EObject eObj, boolean recurse)
	{
		print(eObj);
		
		if (!recurse) return;
		
		// eAllContents already covers the whole containment tree, so descendants are printed
		// directly rather than through dirEmf.
		for (Iterator<EObject> i = eObj.eAllContents(); i.hasNext(); )
			print(i.next());
	}
		
	@Override
	public void usage()
	{
		printUsage("[-r]", "/path/to/resource", "...");
		System.out.println();
		System.out.println("Displays the content of the resource.");
	}
}
