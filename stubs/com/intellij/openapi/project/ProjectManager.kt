// Stand-in for the IDE host's projects: the default project alone.
package com.intellij.openapi.project

class Project(val name: String)

class ProjectManager {
  private val defaultProject = Project("Default")

  fun getDefaultProject(): Project = defaultProject
}
